/*
 * Starts two embedded brokers on free loopback ports. The first acts as the remote; the second
 * reads the bridge file from a temporary home set through the hivemq.home system property. Paho
 * clients subscribe on each broker and put what they receive into blocking queues, which the test
 * polls with timeouts. The finally block puts the property back, closes the clients, then stops
 * the brokers newest first.
 */
package com.fenletor.hivemq.communication.bridge;

import com.fenletor.hivemq.embedded.EmbeddedHiveMQ;
import com.fenletor.hivemq.embedded.EmbeddedHiveMQBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fenletor.hivemq.MqttTestSupport.brokerProps;
import static com.fenletor.hivemq.MqttTestSupport.freePort;
import static org.junit.Assert.assertEquals;

/**
 * A broker with conf/bridges.xml in its home bridges to a second broker on loopback: its state
 * notification, publishes forwarded out (with the remote prefix) and in (prefix removed).
 */
public class BridgeJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void bridgeForwardsBothWaysAndNotifiesItsState() throws Exception {
        final int remotePort = freePort();
        final int localPort = freePort();
        final File home = folder.newFolder("home");
        new File(home, "conf").mkdirs();
        // Bridge remote1 connects to the remote broker: local out/# goes out as fromlocal/out/...,
        // and remote site/in/... comes in with site/ removed.
        Files.write(new File(home, "conf/bridges.xml").toPath(), ("<bridges><bridge><connectionName>remote1</connectionName>"
                + "<clientId>bridge-remote1</clientId><addresses><address><host>127.0.0.1</host><port>" + remotePort + "</port></address></addresses>"
                + "<topicPatterns><topicPattern><topic>out/#</topic><qos>1</qos><direction>out</direction><remotePrefix>fromlocal/</remotePrefix></topicPattern>"
                + "<topicPattern><topic>in/#</topic><qos>1</qos><direction>in</direction><remotePrefix>site/</remotePrefix></topicPattern></topicPatterns>"
                + "</bridge></bridges>").getBytes(StandardCharsets.UTF_8));

        final List<EmbeddedHiveMQ> brokers = new ArrayList<EmbeddedHiveMQ>();
        final List<MqttClient> clients = new ArrayList<MqttClient>();
        // Saved so the finally block can restore or clear the property for later tests in the same
        // JVM.
        final String oldHome = System.getProperty("hivemq.home");
        try {
            // The remote broker starts before hivemq.home points at the temporary home, so it does
            // not get this bridge file.
            brokers.add(start(remotePort));
            final BlockingQueue<String> remote = subscribe(clients, remotePort, "fromlocal/#", "$SYS/broker/connection/+/state");

            System.setProperty("hivemq.home", home.getAbsolutePath());
            brokers.add(start(localPort));
            final BlockingQueue<String> local = subscribe(clients, localPort, "in/#");

            // The #{clientId} placeholder of the notification topic is filled with the bridge's
            // client id; the 15 s wait leaves room for the bridge to connect.
            assertEquals("$SYS/broker/connection/bridge-remote1/state 1", remote.poll(15, TimeUnit.SECONDS));

            // clients.get(1) is the local broker's client, because subscribe adds clients in call
            // order.
            clients.get(1).publish("out/a", "hello-out".getBytes(StandardCharsets.UTF_8), 1, false);
            assertEquals("fromlocal/out/a hello-out", remote.poll(10, TimeUnit.SECONDS));

            // clients.get(0) is on the remote broker; the topic carries the site/ prefix that the
            // in pattern expects.
            clients.get(0).publish("site/in/b", "hello-in".getBytes(StandardCharsets.UTF_8), 1, false);
            assertEquals("in/b hello-in", local.poll(10, TimeUnit.SECONDS));
        } finally {
            if (oldHome == null) {
                System.clearProperty("hivemq.home");
            } else {
                System.setProperty("hivemq.home", oldHome);
            }
            for (final MqttClient client : clients) {
                // A zero quiesce time and a 200 ms disconnect timeout keep teardown short.
                client.disconnectForcibly(0, 200);
                client.close();
            }
            // Reverse order stops the bridging local broker before the remote one it connects to.
            for (int i = brokers.size() - 1; i >= 0; i--) {
                brokers.get(i).stop();
            }
        }
    }

    private static EmbeddedHiveMQ start(final int port) {
        final Map<String, String> props = brokerProps(port);
        final EmbeddedHiveMQ broker = new EmbeddedHiveMQBuilder().withProperties(props).create();
        broker.start();
        return broker;
    }

    /** A connected client subscribed (QoS 1) to the filters; what it receives lands as "topic payload". */
    private static BlockingQueue<String> subscribe(final List<MqttClient> clients, final int port, final String... filters) throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The client id includes the port, so the two subscribers get distinct ids.
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "sub" + port, new MemoryPersistence());
        // Bounds each blocking Paho call, such as connect and subscribe, to 5 s.
        client.setTimeToWait(5000);
        clients.add(client);
        client.connect();
        for (final String filter : filters) {
            client.subscribe(filter, 1, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        }
        return received;
    }
}
