/*
 * Checks the broker's MQTT protocol handling end to end on loopback. Most tests share one embedded
 * broker started once for the class; tests needing other settings start their own and stop it in a
 * finally block, after closing their clients. Paho clients cover the normal flows. Raw sockets
 * send packets built by connectPacket, string and packet and read replies through read, so exact
 * bytes can be checked and a client can misbehave in ways Paho will not, such as never
 * acknowledging. connect and raw record what they open, and closeClients closes it after each
 * test.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.embedded.EmbeddedHiveMQ;
import com.fenletor.hivemq.embedded.EmbeddedHiveMQBuilder;
import com.fenletor.hivemq.spi.callback.exception.AuthenticationException;
import com.fenletor.hivemq.spi.callback.security.AfterLoginCallback;
import com.fenletor.hivemq.spi.callback.security.OnAuthenticationCallback;
import com.fenletor.hivemq.spi.message.ReturnCode;
import com.fenletor.hivemq.spi.security.ClientCredentialsData;
import com.fenletor.hivemq.spi.security.ClientData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.fenletor.hivemq.MqttTestSupport.brokerProps;
import static com.fenletor.hivemq.MqttTestSupport.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * End-to-end jobs of the MQTT protocol core: connect, publish/subscribe, QoS 1/2, retained
 * messages, last will and throttling, each driven by a Paho client or a plain socket on loopback.
 */
public class BrokerMessagingJobsTest {

    private static EmbeddedHiveMQ shared;
    private static int port;

    private final List<MqttClient> clients = new ArrayList<MqttClient>();
    private final List<Socket> sockets = new ArrayList<Socket>();

    /** One broker for the jobs running on default settings; resend after 1 s and one message in flight for QoS 1 and 2. */
    @BeforeClass
    public static void startBroker() throws Exception {
        port = freePort();
        final Map<String, String> props = brokerProps(port);
        // The QoS test needs both: with one message in flight the second waits, and the 1 s retry
        // resends the first within the raw socket's 3 s read timeout.
        props.put("global.retryInterval", "1");
        props.put("messages.maxInflight", "1");
        shared = start(props);
    }

    @AfterClass
    public static void stopBroker() {
        if (shared != null) {
            shared.stop();
        }
    }

    @After
    public void closeClients() throws Exception {
        for (final MqttClient client : clients) {
            try {
                if (client.isConnected()) {
                    // No quiesce wait, and at most 200 ms for the disconnect itself.
                    client.disconnectForcibly(0, 200);
                }
                client.close();
            } catch (final MqttException ignored) {
            }
        }
        for (final Socket socket : sockets) {
            socket.close();
        }
    }

    /** 3.1 and 3.1.1 accepted; bad version, rejected id and plugin-refused credentials answered; ping; keep-alive; DISCONNECT. */
    @Test
    public void connectRefusalsPingKeepAliveAndDisconnect() throws Exception {
        // Protocol levels 3 and 4 are both accepted before any authentication callback is
        // registered.
        assertTrue(connect(port, "v31", MqttConnectOptions.MQTT_VERSION_3_1, null, null).isConnected());
        assertTrue(connect(port, "v311", MqttConnectOptions.MQTT_VERSION_3_1_1, null, null).isConnected());

        // Protocol level 9: CONNACK is 0x20, remaining length 2, flags 0 and return code 1 for an
        // unacceptable protocol version.
        assertArrayEquals(new byte[]{0x20, 2, 0, 1}, read(raw(port, connectPacket("MQTT", 9, 2, 60, "badversion", null))));
        // Empty client id with clean session off (flags 0): return code 2, identifier rejected.
        assertArrayEquals(new byte[]{0x20, 2, 0, 2}, read(raw(port, connectPacket("MQTT", 4, 0, 60, "", null))));

        // Throwing lets the plugin choose the refusal code. Returning false for "bad" leaves the
        // code to the broker, which the assertion below expects to be not authorized. Any other
        // password is accepted.
        final OnAuthenticationCallback refuseBad = new OnAuthenticationCallback() {
            @Override
            public boolean checkCredentials(final ClientCredentialsData clientData) throws AuthenticationException {
                if ("wrong".equals(clientData.getPassword())) {
                    throw new AuthenticationException(ReturnCode.REFUSED_BAD_USERNAME_OR_PASSWORD);
                }
                return !"bad".equals(clientData.getPassword());
            }
        };
        final BlockingQueue<ReturnCode> failedLogins = new LinkedBlockingQueue<ReturnCode>();
        final AfterLoginCallback afterLogin = new AfterLoginCallback() {
            @Override
            public void afterSuccessfulLogin(final ClientData clientData) {
            }

            @Override
            public void afterFailedLogin(final AuthenticationException exception, final ClientData clientData) {
                failedLogins.add(exception.getReturnCode());
            }
        };
        // Registered on the shared broker only for these checks and removed in finally, so later
        // tests connect without them.
        shared.getCallbackRegistry().addCallback(refuseBad);
        shared.getCallbackRegistry().addCallback(afterLogin);
        try {
            // Paho's reason code equals the CONNACK return code: 5 for not authorized, 4 for bad
            // user name or password.
            assertRefused(MqttException.REASON_CODE_NOT_AUTHORIZED, "bad");
            assertEquals(ReturnCode.REFUSED_NOT_AUTHORIZED, failedLogins.poll(5, TimeUnit.SECONDS));
            // the plugin's own code reaches the client and the after-login callback
            assertRefused(MqttException.REASON_CODE_FAILED_AUTHENTICATION, "wrong");
            assertEquals(ReturnCode.REFUSED_BAD_USERNAME_OR_PASSWORD, failedLogins.poll(5, TimeUnit.SECONDS));
        } finally {
            shared.getCallbackRegistry().removeCallback(refuseBad);
            shared.getCallbackRegistry().removeCallback(afterLogin);
        }

        final Socket pinger = raw(port, connectPacket("MQTT", 4, 2, 60, "pinger", null));
        assertArrayEquals(new byte[]{0x20, 2, 0, 0}, read(pinger));
        // PINGREQ is 0xC0 with zero remaining length and must be answered by PINGRESP 0xD0 0.
        // DISCONNECT is 0xE0 0.
        pinger.getOutputStream().write(new byte[]{(byte) 0xc0, 0});
        assertArrayEquals(new byte[]{(byte) 0xd0, 0}, read(pinger));
        pinger.getOutputStream().write(new byte[]{(byte) 0xe0, 0});
        assertNull("DISCONNECT closes the connection", read(pinger));

        // keep-alive 1 s: silent for 1.5 s, the broker closes the connection
        final Socket idle = raw(port, connectPacket("MQTT", 4, 2, 1, "idle", null));
        assertArrayEquals(new byte[]{0x20, 2, 0, 0}, read(idle));
        final long start = System.currentTimeMillis();
        // read waits up to the 3 s socket timeout. A SocketTimeoutException is not caught by read,
        // so a broker that keeps the idle connection open fails the test.
        assertNull(read(idle));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    private void assertRefused(final int reasonCode, final String password) throws Exception {
        try {
            // Client id refused with user name user; only the password differs between the two
            // calls.
            connect(port, "refused", MqttConnectOptions.MQTT_VERSION_3_1_1, null, password);
            fail("credentials " + password + " accepted");
        } catch (final MqttException e) {
            assertEquals(reasonCode, e.getReasonCode());
        }
    }

    /** + and # match as MQTT says, at QoS 0; an unsubscribed filter gets nothing more. */
    @Test
    public void publishSubscribeWildcardsAndUnsubscribe() throws Exception {
        final BlockingQueue<String> plus = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> hash = new LinkedBlockingQueue<String>();
        // j3/+/c matches exactly one level between j3 and c. Of the five topics published below,
        // only j3/a/c and j3/end/c fit.
        connect(port, "plus", MqttConnectOptions.MQTT_VERSION_3_1_1, plus, null).subscribe("j3/+/c", 0);
        final MqttClient hashClient = connect(port, "hash", MqttConnectOptions.MQTT_VERSION_3_1_1, hash, null);
        // j3/# overlaps j3/end/c. Had the overlap been delivered twice, the extra copy would sit
        // in the queue ahead of the end message polled below.
        hashClient.subscribe(new String[]{"j3/#", "j3/end/c"}, new int[]{0, 0});
        final MqttClient publisher = connect(port, "j3pub", MqttConnectOptions.MQTT_VERSION_3_1, null, null);

        for (final String topic : new String[]{"j3/a/c", "j3/a/d", "j3/a/c/d", "other/a/c", "j3/end/c"}) {
            publisher.publish(topic, topic.getBytes(StandardCharsets.UTF_8), 0, false);
        }
        // Queued strings are topic, payload and q with the QoS, as built by the callback in
        // connect.
        assertEquals("j3/a/c j3/a/c q0", poll(plus));
        assertEquals("j3/end/c j3/end/c q0", poll(plus));
        for (final String topic : new String[]{"j3/a/c", "j3/a/d", "j3/a/c/d", "j3/end/c"}) {
            assertEquals(topic + " " + topic + " q0", poll(hash));
        }

        // After this, j3/b/x matches nothing of this client, while j3/end/c still matches its own
        // filter. The empty poll shows the gone message never came.
        hashClient.unsubscribe("j3/#");
        publisher.publish("j3/b/x", "gone".getBytes(StandardCharsets.UTF_8), 0, false);
        publisher.publish("j3/end/c", "end".getBytes(StandardCharsets.UTF_8), 0, false);
        assertEquals("j3/end/c end q0", poll(hash));
        assertNull(hash.poll(200, TimeUnit.MILLISECONDS));
    }

    /** QoS 1 and 2 both ways at the lower QoS; one message in flight, resent with DUP until acknowledged; an incoming QoS 2 duplicate delivered once. */
    @Test
    public void qos1And2FlowsInFlightAndResend() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final MqttClient subscriber = connect(port, "j4sub", MqttConnectOptions.MQTT_VERSION_3_1_1, received, null);
        // Delivery QoS is the lower of publish and subscription QoS. QoS 2 to the QoS 1 filter
        // arrives as q1, QoS 2 to the QoS 2 filter as q2, and QoS 1 to the QoS 2 filter as q1.
        subscriber.subscribe(new String[]{"j4/q1", "j4/q2", "j4/dup"}, new int[]{1, 2, 0});
        final MqttClient publisher = connect(port, "j4pub", MqttConnectOptions.MQTT_VERSION_3_1_1, null, null);
        publisher.publish("j4/q1", "a".getBytes(StandardCharsets.UTF_8), 2, false);
        publisher.publish("j4/q2", "b".getBytes(StandardCharsets.UTF_8), 2, false);
        publisher.publish("j4/q2", "c".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("j4/q1 a q1", poll(received));
        assertEquals("j4/q2 b q2", poll(received));
        assertEquals("j4/q2 c q1", poll(received));

        // A raw subscriber that does not acknowledge: the second message waits, the first comes again with DUP
        final Socket raw = raw(port, connectPacket("MQTT", 4, 2, 60, "j4raw", null));
        // Discards the CONNACK.
        read(raw);
        // SUBSCRIBE is 0x82, type 8 with reserved bits 0010, then message id 1, topic j4/raw and
        // QoS 1. SUBACK 0x90 with length 3 echoes id 1 and grants QoS 1.
        raw.getOutputStream().write(packet(0x82, new byte[]{0, 1}, string("j4/raw"), new byte[]{1}));
        assertArrayEquals(new byte[]{(byte) 0x90, 3, 0, 1, 1}, read(raw));
        publisher.publish("j4/raw", "one".getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.publish("j4/raw", "two".getBytes(StandardCharsets.UTF_8), 1, false);
        final byte[] first = read(raw);
        // 0x32 is PUBLISH at QoS 1. 0x3a adds the DUP bit 0x08, so the second packet is the resend
        // of one, not message two, which waits because only one may be in flight.
        assertEquals(0x32, first[0]);
        final byte[] again = read(raw);
        assertEquals(0x3a, again[0]);
        assertEquals(publishText(first), publishText(again));
        assertEquals("one", publishText(again));
        // PUBACK 0x40 with length 2 and the resent message's id, high byte first; only after it
        // may the broker send two.
        raw.getOutputStream().write(new byte[]{0x40, 2, (byte) (messageId(again) >> 8), (byte) messageId(again)});
        byte[] second = read(raw);
        // Skips resends of one that were already on their way before the PUBACK arrived.
        while (second[0] == 0x3a) {
            second = read(raw);
        }
        assertEquals("two", publishText(second));
        assertTrue(messageId(second) != messageId(first));

        final Socket sender = raw(port, connectPacket("MQTT", 4, 2, 60, "j4sender", null));
        read(sender);
        // 0x34 is PUBLISH at QoS 2 with id 9, answered by PUBREC 0x50. 0x3c resends it with DUP
        // and gets PUBREC again. PUBREL 0x62 then completes the flow with PUBCOMP 0x70.
        sender.getOutputStream().write(packet(0x34, string("j4/dup"), new byte[]{0, 9}, "once".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new byte[]{0x50, 2, 0, 9}, read(sender));
        sender.getOutputStream().write(packet(0x3c, string("j4/dup"), new byte[]{0, 9}, "once".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new byte[]{0x50, 2, 0, 9}, read(sender));
        sender.getOutputStream().write(new byte[]{0x62, 2, 0, 9});
        assertArrayEquals(new byte[]{0x70, 2, 0, 9}, read(sender));
        // A QoS 0 PUBLISH 0x30 carries no message id. The subscriber must see once and then end
        // with nothing between, so the duplicate was delivered once.
        sender.getOutputStream().write(packet(0x30, string("j4/dup"), "end".getBytes(StandardCharsets.UTF_8)));
        assertEquals("j4/dup once q0", poll(received));
        assertEquals("j4/dup end q0", poll(received));
    }

    /** A retained message reaches a later subscriber, flagged retained; an empty retained publish removes it. */
    @Test
    public void retainedMessagesStoredSentAndCleared() throws Exception {
        final MqttClient publisher = connect(port, "j5pub", MqttConnectOptions.MQTT_VERSION_3_1_1, null, null);
        // Retained at QoS 1, so it is stored for subscribers that come later.
        publisher.publish("j5/a", "kept".getBytes(StandardCharsets.UTF_8), 1, true);

        final BlockingQueue<String> later = new LinkedBlockingQueue<String>();
        connect(port, "j5later", MqttConnectOptions.MQTT_VERSION_3_1_1, later, null).subscribe("j5/#", 1);
        assertEquals("j5/a kept q1 retained", poll(later));

        // A zero-byte retained publish clears the retained message of j5/a.
        publisher.publish("j5/a", new byte[0], 1, true);
        final BlockingQueue<String> afterClear = new LinkedBlockingQueue<String>();
        connect(port, "j5clear", MqttConnectOptions.MQTT_VERSION_3_1_1, afterClear, null).subscribe("j5/#", 1);
        // A fresh client id, so nothing from the earlier subscriber's delivery can show up; one
        // quiet second shows nothing retained is left.
        assertNull(afterClear.poll(1, TimeUnit.SECONDS));
    }

    /** The will is published when a client drops without DISCONNECT, not after DISCONNECT unless mqtt.lwt.onEveryDisconnect. */
    @Test
    public void lastWillOnUngracefulDisconnectAndOnEveryDisconnect() throws Exception {
        final BlockingQueue<String> wills = new LinkedBlockingQueue<String>();
        connect(port, "j6watch", MqttConnectOptions.MQTT_VERSION_3_1_1, wills, null).subscribe("j6/#", 1);

        // Flags 2|4|8 are clean session, will flag and will QoS 1. The socket closes without
        // DISCONNECT, so the broker must publish the will gone to j6/raw.
        raw(port, connectPacket("MQTT", 4, 2 | 4 | 8, 60, "j6raw", "j6/raw")).close();
        assertEquals("j6/raw gone q1", poll(wills));

        // A graceful DISCONNECT, after which this broker must not publish the will.
        connectWithWill(port).disconnect();
        assertNull(wills.poll(1, TimeUnit.SECONDS));

        final int everyPort = freePort();
        final Map<String, String> props = brokerProps(everyPort);
        props.put("mqtt.lwt.onEveryDisconnect", "true");
        final EmbeddedHiveMQ every = start(props);
        try {
            final BlockingQueue<String> everyWills = new LinkedBlockingQueue<String>();
            connect(everyPort, "j6watch", MqttConnectOptions.MQTT_VERSION_3_1_1, everyWills, null).subscribe("j6/#", 1);
            // On this broker the same graceful disconnect must publish the will bye.
            connectWithWill(everyPort).disconnect();
            assertEquals("j6/paho bye q1", poll(everyWills));
        } finally {
            // Closes clients of both brokers before this one stops. The list is cleared so @After
            // has nothing left to close.
            closeClients();
            clients.clear();
            every.stop();
        }
    }

    /** Ingoing and outgoing traffic shaped, a connection beyond global.maxConnections closed, an oversized message closes its sender. */
    @Test
    public void throttlingTrafficConnectionsAndMessageSize() throws Exception {
        final int throttledPort = freePort();
        final Map<String, String> props = brokerProps(throttledPort);
        // Two connections at most, messages up to 1000 bytes, and ingoing and outgoing traffic
        // each limited to 8.
        props.put("global.maxConnections", "2");
        props.put("global.maxMessageSize", "1000");
        props.put("global.ingoingLimit", "8");
        props.put("global.outgoingLimit", "8");
        final EmbeddedHiveMQ throttled = start(props);
        try {
            // 16.8 kB in and then out at 8 kb/s span more than two of the shaper's 1 s intervals
            final MqttClient publisher = connect(throttledPort, "j10pub", MqttConnectOptions.MQTT_VERSION_3_1_1, null, null);
            final long in = System.currentTimeMillis();
            for (int i = 0; i < 21; i++) {
                // Retained, so the subscriber below receives all 21 on subscribe, and that burst
                // is what the outgoing check times.
                publisher.publish("j10/" + i, new byte[800], 1, true);
            }
            // The bound is set well under the time the limit implies, leaving margin for timing
            // noise.
            assertTrue("ingoing not shaped", System.currentTimeMillis() - in >= 800);

            final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
            connect(throttledPort, "j10sub", MqttConnectOptions.MQTT_VERSION_3_1_1, received, null).subscribe("j10/#", 0);
            final long out = System.currentTimeMillis();
            for (int i = 0; i < 21; i++) {
                assertTrue(received.poll(5, TimeUnit.SECONDS).startsWith("j10/"));
            }
            assertTrue("outgoing not shaped", System.currentTimeMillis() - out >= 800);

            // Publisher and subscriber hold the two allowed connections. The third socket sends
            // nothing, is closed by the broker, and read returns null.
            assertNull("third connection not closed", read(raw(throttledPort, new byte[0])));

            // messages under the limit sent together pass; one over it closes its sender
            for (int i = 0; i < 3; i++) {
                // 1800 bytes in total, over the 1000-byte limit, yet each message is under it and
                // must pass, because the limit is per message.
                publisher.publish("j10/burst", new byte[600], 0, false);
            }
            for (int i = 0; i < 3; i++) {
                assertTrue(received.poll(5, TimeUnit.SECONDS).startsWith("j10/burst "));
            }

            try {
                // 1500 bytes, one message over the limit.
                publisher.publish("j10/big", new byte[1500], 0, false);
            } catch (final MqttException closedBeforeSent) {
                // the broker may close the connection before the publish completes
            }
            final long end = System.currentTimeMillis() + 3000;
            // Paho may take a moment to notice that the broker closed the connection, so the state
            // is polled for up to 3 s.
            while (publisher.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertFalse("oversized message accepted", publisher.isConnected());
            // The oversized message must not have reached the subscriber either.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            closeClients();
            clients.clear();
            throttled.stop();
        }
    }

    /**
     * Not recorded anywhere; each caller stops the broker it starts.
     */
    private static EmbeddedHiveMQ start(final Map<String, String> props) {
        final EmbeddedHiveMQ broker = new EmbeddedHiveMQBuilder().withProperties(props).create();
        broker.start();
        return broker;
    }

    private MqttClient connect(final int port, final String clientId, final int version,
                               final BlockingQueue<String> received, final String password) throws MqttException {
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
        client.setTimeToWait(5000);
        clients.add(client);
        if (received != null) {
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(final Throwable cause) {
                }

                @Override
                public void messageArrived(final String topic, final MqttMessage message) {
                    // The string format the assertions compare against, such as "j5/a kept q1
                    // retained".
                    received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8) + " q"
                            + message.getQos() + (message.isRetained() ? " retained" : ""));
                }

                @Override
                public void deliveryComplete(final IMqttDeliveryToken token) {
                }
            });
        }
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(version);
        options.setConnectionTimeout(5);
        // A user name only when a password is given; refuseBad looks at the password alone.
        if (password != null) {
            options.setUserName("user");
            options.setPassword(password.toCharArray());
        }
        client.connect(options);
        return client;
    }

    private MqttClient connectWithWill(final int port) throws MqttException {
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "j6paho", new MemoryPersistence());
        client.setTimeToWait(5000);
        clients.add(client);
        final MqttConnectOptions options = new MqttConnectOptions();
        // The will goes to j6/paho at QoS 1, not retained, which the watching client's QoS 1
        // subscription receives as q1.
        options.setWill("j6/paho", "bye".getBytes(StandardCharsets.UTF_8), 1, false);
        client.connect(options);
        return client;
    }

    private static String poll(final BlockingQueue<String> queue) throws InterruptedException {
        // Waits at most 3 s and returns null on timeout, so a missing message fails the equality
        // check instead of hanging.
        return queue.poll(3, TimeUnit.SECONDS);
    }

    private Socket raw(final int port, final byte[] connect) throws IOException {
        final Socket socket = new Socket("127.0.0.1", port);
        sockets.add(socket);
        // Read timeout used by read. The given bytes, usually a CONNECT, are written at once; an
        // empty array sends nothing.
        socket.setSoTimeout(3000);
        socket.getOutputStream().write(connect);
        return socket;
    }

    /** CONNECT with the given protocol name and version, flags and keep-alive; a will (message "gone") when willTopic is set. */
    private static byte[] connectPacket(final String protocol, final int version, final int flags, final int keepAlive,
                                       final String clientId, final String willTopic) throws IOException {
        // Variable header after the protocol name: level, flags and keep-alive as two bytes, high
        // first. A keep-alive of 60 becomes 0 and 60.
        final byte[] header = {(byte) version, (byte) flags, (byte) (keepAlive >> 8), (byte) keepAlive};
        if (willTopic == null) {
            return packet(0x10, string(protocol), header, string(clientId));
        }
        // Will topic and will message follow the client id. The caller must set the will flag in
        // flags for the broker to read them.
        return packet(0x10, string(protocol), header, string(clientId), string(willTopic), string("gone"));
    }

    private static byte[] string(final String value) {
        // MQTT string: two-byte big-endian length, then the UTF-8 bytes, so "MQTT" becomes 0, 4
        // and the four letters.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final byte[] result = new byte[bytes.length + 2];
        result[0] = (byte) (bytes.length >> 8);
        result[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, result, 2, bytes.length);
        return result;
    }

    private static byte[] packet(final int header, final byte[]... parts) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (final byte[] part : parts) {
            body.write(part);
        }
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        int length = body.size();
        // Remaining length as MQTT's variable-length integer: seven bits per byte, low group
        // first, high bit set while more follow. 200 becomes 0xC8 then 0x01. A body of zero bytes
        // still writes one 0 byte.
        do {
            packet.write((length & 0x7f) | (length > 0x7f ? 0x80 : 0));
            length >>= 7;
        } while (length > 0);
        body.writeTo(packet);
        return packet.toByteArray();
    }

    /** The next whole packet, or null once the broker has closed the connection. */
    private static byte[] read(final Socket socket) throws IOException {
        final InputStream in = socket.getInputStream();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            final int header = in.read();
            // -1 means the broker closed the connection before another packet.
            if (header < 0) {
                return null;
            }
            packet.write(header);
            int length = 0;
            int shift = 0;
            int b;
            do {
                b = in.read();
                packet.write(b);
                // Reverses the encoding in packet: 0xC8 then 0x01 gives 72 plus 1 shifted by 7,
                // that is 200.
                length |= (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            for (int i = 0; i < length; i++) {
                packet.write(in.read());
            }
        } catch (final SocketException reset) {
            return null;
        }
        return packet.toByteArray();
    }

    /** Payload of a short QoS 1/2 PUBLISH (one length byte). */
    private static String publishText(final byte[] publish) {
        // With a two-byte fixed header, the topic length sits at offsets 2 and 3, the topic ends
        // at 4 plus that length, and the two-byte message id follows. For j4/raw (6 bytes) the id
        // is at 10 and 11 and the payload starts at 12.
        final int topicEnd = 4 + ((publish[2] & 0xff) << 8 | publish[3] & 0xff);
        return new String(publish, topicEnd + 2, publish.length - topicEnd - 2, StandardCharsets.UTF_8);
    }

    private static int messageId(final byte[] publish) {
        final int topicEnd = 4 + ((publish[2] & 0xff) << 8 | publish[3] & 0xff);
        // Message id read big-endian from the two bytes right after the topic.
        return (publish[topicEnd] & 0xff) << 8 | publish[topicEnd + 1] & 0xff;
    }
}
