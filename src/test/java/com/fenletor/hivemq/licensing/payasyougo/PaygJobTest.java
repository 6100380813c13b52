/*
 * Starts an embedded broker whose PAYG settings point at a loopback socket that only counts
 * accepted connections. It then times startup and shutdown and checks that the count stays zero.
 */
package com.fenletor.hivemq.licensing.payasyougo;

import com.fenletor.hivemq.embedded.EmbeddedHiveMQ;
import com.fenletor.hivemq.embedded.EmbeddedHiveMQBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import static com.fenletor.hivemq.MqttTestSupport.brokerProps;
import static com.fenletor.hivemq.MqttTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Pay-as-you-go reporting acts only under a PAYG licence. Without one the broker starts at once
 * even with payg.blockUntilConnected, never contacts payg.serverUri (here a loopback server that refuses
 * every connection, like stubs/payg_server.py), and its PAYG shutdown job, which would wait 2 s for
 * the BYE request, does nothing on stop.
 */
public class PaygJobTest {

    @Test(timeout = 60000)
    public void withoutPaygLicenceTheBrokerNeverContactsThePaygServer() throws Exception {
        final AtomicInteger connections = new AtomicInteger();
        // Each accepted socket is counted and closed at once, so no request is ever answered.
        try (ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket ignored = refusing.accept()) {
                            connections.incrementAndGet();
                        }
                    }
                } catch (final Exception closed) {
                }
            });
            // A daemon thread blocked in accept cannot keep the JVM alive after the test.
            acceptor.setDaemon(true);
            acceptor.start();

            final int port = freePort();
            final Map<String, String> props = brokerProps(port);
            props.put("payg.serverUri", "https://127.0.0.1:" + refusing.getLocalPort() + "/v1/collect");
            props.put("payg.blockUntilConnected", "true");
            // With blocking enabled, a broker that waited for the PAYG server would show it in the
            // startup time checked below.
            props.put("payg.maxBlockTime", "30");

            // Taken before create, so the bound covers both building and starting the broker.
            final long created = System.currentTimeMillis();
            final EmbeddedHiveMQ broker = new EmbeddedHiveMQBuilder().withProperties(props).create();
            broker.start();
            try {
                assertTrue("startup waited for the PAYG server", System.currentTimeMillis() - created < 25000);
                final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "payg", new MemoryPersistence());
                client.setTimeToWait(5000);
                // A successful connect and disconnect shows that the broker is serving MQTT and
                // did not merely return from start.
                client.connect();
                client.disconnect();
                client.close();
                // Gives background jobs time to reach the PAYG server before the broker is stopped
                // and the count is read.
                Thread.sleep(1000);
            } finally {
                final long stopping = System.currentTimeMillis();
                broker.stop();
                assertTrue("the PAYG shutdown ran without a PAYG licence", System.currentTimeMillis() - stopping < 2000);
            }
            // Read after stop, so attempts made during startup, runtime or shutdown are all
            // counted.
            assertEquals(0, connections.get());
        }
    }
}
