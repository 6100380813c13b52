/*
 * Tests ConnectMessageHandler in a LocalBroker pipeline of a pass-through first handler,
 * MessageBarrier, the connect handler, DisconnectMessageHandler and ChannelDisconnectedHandler. It
 * uses a real callback registry and executor, in-memory channel persistence and a 10 ms wheel
 * timer. The session and message-flow persistences are LocalBroker.fake proxies that record each
 * call in calls and answer from answers. Each test writes CONNECT messages, then checks the
 * CONNACK, the server channel's stored attributes, the channel persistence and the logged
 * persistence calls. calls is filled from Netty threads, so checks made right after an
 * asynchronous close go through await.
 */
package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.PipelineConstants;
import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.callback.HiveMQCallbackRegistry;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.ChannelDisconnectedHandler;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.handler.LocalBroker;
import com.fenletor.hivemq.handler.MessageBarrier;
import com.fenletor.hivemq.handler.ProtocolVersionStorage;
import com.fenletor.hivemq.handler.SessionPurger;
import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistence;
import com.fenletor.hivemq.persistence.local.memory.ChannelInMemoryLocalPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;
import com.fenletor.hivemq.security.CredentialsRealm;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.callback.events.OnConnectCallback;
import com.fenletor.hivemq.spi.callback.events.OnDisconnectCallback;
import com.fenletor.hivemq.spi.callback.exception.RefusedConnectionException;
import com.fenletor.hivemq.spi.callback.security.OnAuthenticationCallback;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.DISCONNECT;
import com.fenletor.hivemq.spi.message.ProtocolVersion;
import com.fenletor.hivemq.spi.message.ReturnCode;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.fenletor.hivemq.handler.LocalBroker.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ConnectMessageHandlerTest implements PipelineConstants {

    /**
     * Synchronized because handlers add to it from I/O threads while the test thread reads and
     * clears it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Empty unless a test adds an entry. For example, "isPersistent" set to true makes every
     * isPersistent call on the proxies return true.
     */
    private final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();
    /**
     * The CallbackExecutor built in setUp is given this registry, so tests register
     * authentication, connect and disconnect callbacks here.
     */
    private final HiveMQCallbackRegistry registry = new HiveMQCallbackRegistry();
    private final ChannelInMemoryLocalPersistence channels = new ChannelInMemoryLocalPersistence();
    /**
     * A 10 ms tick lets the one-second keep-alive used below be timed closely. HashedWheelTimer
     * runs its own worker thread, so tearDown stops it.
     */
    private final Timer timer = new HashedWheelTimer(10, TimeUnit.MILLISECONDS);
    private LocalBroker broker;

    @Before
    public void setUp() {
        // A Guice injector built with no modules supplies Configurations through just-in-time
        // binding.
        final Configurations configurations = Guice.createInjector().getInstance(Configurations.class);
        final CallbackExecutor callbacks = new CallbackExecutor(registry, configurations);
        // The connect handler, the purger and the disconnect handler all share one sessions proxy,
        // so their calls land in the same calls list.
        final ClientSessionPersistence sessions = LocalBroker.fake(ClientSessionPersistence.class, calls, answers);
        final SessionPurger purger = new SessionPurger(sessions,
                LocalBroker.fake(IncomingMessageFlowPersistence.class, calls, answers),
                LocalBroker.fake(OutgoingMessageFlowPersistence.class, calls, answers));
        // The factory runs for every accepted connection. Each connection gets new handler
        // instances, but they share callbacks, channels, sessions, purger and timer.
        broker = new LocalBroker(() -> {
            final ChannelPipeline pipeline = Channels.pipeline();
            // A bare SimpleChannelUpstreamHandler under the decoder's name passes messages
            // straight on, since clients write message objects directly.
            pipeline.addLast(MESSAGE_DECODER, new SimpleChannelUpstreamHandler());
            pipeline.addLast(MESSAGE_BARRIER, new MessageBarrier());
            // The subject supplier builds a new Subject over a CredentialsRealm each time it is
            // called.
            pipeline.addLast(CONNECT_HANDLER, new ConnectMessageHandler(
                    () -> new Subject(new CredentialsRealm(callbacks, configurations.plugin())),
                    callbacks, channels, sessions, purger, timer,
                    LocalBroker.fake(ClientSessionClusterPersistence.class, calls, answers), configurations));
            pipeline.addLast(DISCONNECT_MESSAGE_HANDLER, new DisconnectMessageHandler());
            pipeline.addLast(CHANNEL_DISCONNECT_HANDLER, new ChannelDisconnectedHandler(callbacks, channels, sessions, purger));
            return pipeline;
        });
    }

    @After
    public void tearDown() {
        broker.shutdown();
        // Stops the timer's worker thread, which the broker shutdown does not touch.
        timer.stop();
    }

    private static CONNECT connect(final String clientId, final ProtocolVersion version, final boolean cleanSession,
                                   final int keepAlive) {
        final CONNECT connect = new CONNECT();
        connect.setClientIdentifier(clientId);
        connect.setProtocolVersion(version);
        connect.setCleanSession(cleanSession);
        connect.setKeepAliveTimer(keepAlive);
        return connect;
    }

    /**
     * Writes the CONNECT and returns the first reply, expected to be a CONNACK. The result is null
     * if nothing arrives within two seconds.
     */
    private CONNACK connectClient(final LocalBroker.Client client, final CONNECT connect) throws InterruptedException {
        client.channel.write(connect);
        return (CONNACK) client.next();
    }

    @Test
    public void accepted_client_gets_its_channel_state_and_a_present_session_only_with_3_1_1() throws Exception {
        // Makes the session proxy report an existing persistent session. The test expects this to
        // show as session present for the 3.1.1 client only.
        answers.put("isPersistent", true);
        final LocalBroker.Client client = broker.connect();
        final CONNACK connack = connectClient(client, connect("c1", ProtocolVersion.MQTTv3_1_1, false, 10));

        assertEquals(ReturnCode.ACCEPTED, connack.getReturnCode());
        assertTrue(connack.isSessionPresent());
        // The accepted CONNECT still continues past the connect handler to the recorder.
        assertTrue(broker.upstream.poll(2, TimeUnit.SECONDS) instanceof CONNECT);
        assertEquals("c1", ClientIdentifierStorage.clientIdentifier.get(client.serverChannel));
        assertEquals(ProtocolVersion.MQTTv3_1_1, ProtocolVersionStorage.protocolVersion.get(client.serverChannel));
        assertTrue(SubjectStorage.channelSubject.get(client.serverChannel).isAuthenticated());
        // channels maps the client id to the server channel that now serves it.
        assertSame(client.serverChannel, channels.get("c1").get());
        // A keep-alive of 10 is expected to add a keep-alive handler to the pipeline. The 3.1
        // client below, with keep-alive 0, is expected to get none.
        assertNotNull(client.serverChannel.getPipeline().get(KEEP_ALIVE_HANDLER));
        // The proxy logs arguments too, so this confirms that cleanSession false marked the
        // session of c1 as persistent.
        assertTrue(calls.contains("setPersistent c1 true"));

        final LocalBroker.Client v31 = broker.connect();
        // isPersistent still answers true here, yet the 3.1 client is expected to get no
        // session-present flag.
        assertFalse(connectClient(v31, connect("c2", ProtocolVersion.MQTTv3_1, false, 0)).isSessionPresent());
        assertNull(v31.serverChannel.getPipeline().get(KEEP_ALIVE_HANDLER));
    }

    @Test
    public void clean_session_is_purged_at_connect_and_at_close() throws Exception {
        final LocalBroker.Client client = broker.connect();
        final CONNACK connack = connectClient(client, connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0));

        assertFalse(connack.isSessionPresent());
        // delete c1 is listed twice, but containsAll only checks that each entry occurs at least
        // once, so one logged delete satisfies both.
        final List<String> purge = Arrays.asList("deleteAllSubscriptions c1", "deleteAllQueuedPublishes c1", "delete c1",
                "delete c1", "resetPublishID c1");
        assertTrue(calls.contains("setPersistent c1 false"));
        assertTrue(calls.containsAll(purge));

        // Clearing first shows that the purge calls checked after the close come from the
        // disconnect path, not from the connect.
        calls.clear();
        client.channel.close().awaitUninterruptibly();
        // The server handles the close asynchronously, so the test waits up to two seconds for the
        // purge calls.
        await(() -> calls.containsAll(purge));
        assertFalse(channels.contains("c1"));
        // The closed server channel is expected to lose its client identifier attribute.
        assertNull(ClientIdentifierStorage.clientIdentifier.get(client.serverChannel));
    }

    @Test
    public void a_second_connection_of_a_client_takes_the_session_over() throws Exception {
        final LocalBroker.Client first = broker.connect();
        connectClient(first, connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0));
        calls.clear();

        final LocalBroker.Client second = broker.connect();
        assertEquals(ReturnCode.ACCEPTED, connectClient(second, connect("c1", ProtocolVersion.MQTTv3_1_1, false, 0)).getReturnCode());

        // The first server channel losing its client identifier signals that the takeover has
        // finished, and the other checks are made only after that.
        await(() -> ClientIdentifierStorage.clientIdentifier.get(first.serverChannel) == null);
        assertFalse(first.channel.isConnected());
        assertSame(second.serverChannel, channels.get("c1").get());
        // calls was cleared after the first connect, so this checks that neither the second
        // connect nor closing the first channel purged subscriptions.
        assertFalse(calls.contains("deleteAllSubscriptions c1"));
    }

    @Test
    public void refused_login_and_refused_connect_answer_not_authorized_and_close() throws Exception {
        // An authentication callback that returns false refuses every login. The registry is
        // emptied before the next case so that this callback does not affect it.
        registry.addCallback((OnAuthenticationCallback) clientData -> false);
        final LocalBroker.Client badLogin = broker.connect();
        assertEquals(ReturnCode.REFUSED_NOT_AUTHORIZED, connectClient(badLogin, connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0)).getReturnCode());
        await(() -> !badLogin.channel.isConnected());

        registry.removeAllCallbacks();
        // A connect callback that throws RefusedConnectionException is expected to give the same
        // not-authorized code.
        registry.addCallback((OnConnectCallback) (connect, clientData) -> {
            throw new RefusedConnectionException();
        });
        final LocalBroker.Client refused = broker.connect();
        assertEquals(ReturnCode.REFUSED_NOT_AUTHORIZED, connectClient(refused, connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0)).getReturnCode());
        await(() -> !refused.channel.isConnected());

        // Neither refused CONNECT may reach the recorder, and c1 must not be registered as
        // connected.
        assertTrue(broker.upstream.isEmpty());
        assertFalse(channels.contains("c1"));
    }

    @Test
    public void a_second_connect_and_an_idle_client_are_disconnected() throws Exception {
        final LocalBroker.Client twice = broker.connect();
        connectClient(twice, connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0));
        // A second CONNECT on a channel that is already connected is expected to close it.
        twice.channel.write(connect("c1", ProtocolVersion.MQTTv3_1_1, true, 0));
        await(() -> !twice.channel.isConnected());

        final LocalBroker.Client idle = broker.connect();
        connectClient(idle, connect("c2", ProtocolVersion.MQTTv3_1_1, true, 1));
        // With keep-alive 1, the channel must still be connected after a one-second sleep and then
        // be closed within the following await. So the server is expected to wait somewhat longer
        // than the keep-alive value before dropping an idle client.
        Thread.sleep(1000);
        assertTrue(idle.channel.isConnected());
        await(() -> !idle.channel.isConnected());
    }

    @Test
    public void disconnect_callbacks_tell_an_abrupt_close_from_a_disconnect() throws Exception {
        final BlockingQueue<Boolean> abrupt = new LinkedBlockingQueue<Boolean>();
        registry.addCallback((OnDisconnectCallback) (clientData, abruptAbort) -> abrupt.add(abruptAbort));
        // Every session is reported persistent, which the final assertion relies on to expect no
        // subscription purge.
        answers.put("isPersistent", true);

        final LocalBroker.Client graceful = broker.connect();
        connectClient(graceful, connect("c1", ProtocolVersion.MQTTv3_1_1, false, 0));
        // A DISCONNECT message is expected to reach the callback with abruptAbort false.
        graceful.channel.write(new DISCONNECT());
        assertEquals(Boolean.FALSE, abrupt.poll(2, TimeUnit.SECONDS));
        await(() -> !graceful.channel.isConnected());

        final LocalBroker.Client dropped = broker.connect();
        connectClient(dropped, connect("c2", ProtocolVersion.MQTTv3_1_1, false, 0));
        // Closing without a DISCONNECT is expected to report abruptAbort true.
        dropped.channel.close();
        assertEquals(Boolean.TRUE, abrupt.poll(2, TimeUnit.SECONDS));

        // Both clients are expected to be removed from the channel persistence once their
        // connections end.
        assertTrue(channels.isEmpty());
        assertFalse(calls.contains("deleteAllSubscriptions c1") || calls.contains("deleteAllSubscriptions c2"));
    }
}
