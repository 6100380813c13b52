/*
 * Checks that LastWillAndTestamentHandler, the only handler in a LocalBroker pipeline, stores a
 * client's will on a CONNECT that carries one. It also checks that the handler removes the will
 * when the connection closes after a DISCONNECT. The LWT and retained-message persistences are
 * LocalBroker.fake proxies that log into one shared calls list.
 */
package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.LocalBroker;
import com.fenletor.hivemq.persistence.lwt.LWTPersistence;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.DISCONNECT;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channels;
import org.junit.Test;

import static com.fenletor.hivemq.handler.LocalBroker.await;
import static org.junit.Assert.assertTrue;

public class LastWillAndTestamentHandlerTest {

    @Test
    public void stored_will_is_removed_when_the_client_disconnects_gracefully() throws Exception {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final Configurations configurations = Guice.createInjector().getInstance(Configurations.class);
        // With empty answer maps, every persistence call returns its default, so the handler only
        // ever gets false, 0 or null back from them.
        final LocalBroker broker = new LocalBroker(() -> Channels.pipeline(new LastWillAndTestamentHandler(
                LocalBroker.fake(LWTPersistence.class, calls, new HashMap<String, Object>()),
                LocalBroker.fake(RetainedMessagePersistence.class, calls, new HashMap<String, Object>()),
                null, configurations)));
        try {
            final LocalBroker.Client client = broker.connect();
            final CONNECT connect = new CONNECT();
            connect.setClientIdentifier("c1");
            connect.setWill(true);
            connect.setWillTopic("will/c1");
            connect.setWillMessage("bye");
            connect.setWillQos(QoS.AT_LEAST_ONCE);
            client.channel.write(connect);
            client.channel.write(new DISCONNECT());
            // Both messages are expected to pass through the handler unchanged.
            assertTrue(broker.upstream.poll(2, TimeUnit.SECONDS) instanceof CONNECT);
            assertTrue(broker.upstream.poll(2, TimeUnit.SECONDS) instanceof DISCONNECT);
            // The first logged call is expected to be persist. Its first argument is read from the
            // log as the key that the later remove must name.
            final String key = calls.get(0).split(" ")[1];
            assertTrue(calls.get(0).startsWith("persist "));

            // Closing the connection after the DISCONNECT is expected to remove the will under the
            // same key.
            client.channel.close();
            await(() -> calls.contains("remove " + key));
        } finally {
            broker.shutdown();
        }
    }
}
