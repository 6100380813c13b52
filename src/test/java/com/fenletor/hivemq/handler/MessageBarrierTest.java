/*
 * Tests MessageBarrier by placing it between a first handler and ExceptionHandler in a LocalBroker
 * pipeline, then watching what reaches the broker's upstream queue and the client. The first
 * handler throws the two CONNECT refusal exceptions for the strings "version" and "identifier" and
 * forwards everything else, so the tests can trigger those errors without a codec. Server replies
 * are written on serverChannel and travel downstream through the barrier, which lets the tests
 * send the CONNACK the barrier reacts to.
 */
package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.exceptions.IdentifierRejectedException;
import com.fenletor.hivemq.exceptions.UnacceptableProtocollVersionException;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.PINGREQ;
import com.fenletor.hivemq.spi.message.ReturnCode;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.junit.After;
import org.junit.Test;

import static com.fenletor.hivemq.handler.LocalBroker.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageBarrierTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own broker from
     * this initializer, and tearDown releases it.
     */
    private final LocalBroker broker = new LocalBroker(() -> {
        final ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
                // stands in for the decoder's refusals of a CONNECT
                if ("version".equals(e.getMessage())) {
                    // Throwing here puts the exception on the pipeline's exception path. The third
                    // test expects the client to get a CONNACK with the matching refusal code
                    // there and then be closed.
                    throw new UnacceptableProtocollVersionException();
                } else if ("identifier".equals(e.getMessage())) {
                    throw new IdentifierRejectedException();
                }
                // Any other message goes on unchanged to the barrier.
                super.messageReceived(ctx, e);
            }
        });
        pipeline.addLast("barrier", new MessageBarrier());
        pipeline.addLast("exceptions", new ExceptionHandler());
        return pipeline;
    });

    @After
    public void tearDown() {
        broker.shutdown();
    }

    /**
     * A 200 ms wait keeps the null checks short. A null result means nothing passed the barrier in
     * that time.
     */
    private Object upstream() throws InterruptedException {
        return broker.upstream.poll(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void messages_wait_for_an_accepting_connack_and_are_dropped_after_a_refusing_one() throws Exception {
        final LocalBroker.Client accepted = broker.connect();
        accepted.channel.write(new CONNECT());
        // The CONNECT itself passes the barrier right away.
        assertTrue(upstream() instanceof CONNECT);
        accepted.channel.write(new PINGREQ());
        // Before any CONNACK, the barrier is expected to hold the PINGREQ back.
        assertNull(upstream());
        // The CONNACK is written from the server side, so it goes downstream through the barrier.
        // An ACCEPTED code is expected to release the held PINGREQ.
        accepted.serverChannel.write(new CONNACK(ReturnCode.ACCEPTED));
        assertTrue(upstream() instanceof PINGREQ);
        accepted.channel.write(new PINGREQ());
        assertTrue(upstream() instanceof PINGREQ);

        final LocalBroker.Client refused = broker.connect();
        refused.channel.write(new CONNECT());
        // Drains the second client's CONNECT so that the later null check sees only the PINGREQs.
        upstream();
        refused.channel.write(new PINGREQ());
        // One PINGREQ is written before the refusing CONNACK and one after it. Neither may reach
        // upstream.
        refused.serverChannel.write(new CONNACK(ReturnCode.REFUSED_NOT_AUTHORIZED));
        refused.channel.write(new PINGREQ());
        assertNull(upstream());
    }

    @Test
    public void a_first_message_other_than_connect_closes_the_channel() throws Exception {
        final LocalBroker.Client client = broker.connect();
        // A PINGREQ as the first message is expected to make the server close the connection,
        // which the client sees as a disconnect.
        client.channel.write(new PINGREQ());
        await(() -> !client.channel.isConnected());
        assertNull(upstream());
    }

    @Test
    public void refused_connects_from_the_decoder_get_their_connack_code_and_are_closed() throws Exception {
        final LocalBroker.Client version = broker.connect();
        version.channel.write("version");
        // next returns null after two seconds, so a missing CONNACK fails here with a
        // NullPointerException on getReturnCode.
        assertEquals(ReturnCode.REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, ((CONNACK) version.next()).getReturnCode());
        await(() -> !version.channel.isConnected());

        final LocalBroker.Client identifier = broker.connect();
        identifier.channel.write("identifier");
        assertEquals(ReturnCode.REFUSED_IDENTIFIER_REJECTED, ((CONNACK) identifier.next()).getReturnCode());
        await(() -> !identifier.channel.isConnected());
    }
}
