/*
 * Launches two broker JVMs as child processes, each with its own home directory and cluster mode
 * on, and checks replication through Paho clients on both nodes. startNode copies the
 * configuration, starts the process and blocks until its output shows a Started line. connect
 * builds a client, registers it for cleanup and can route its arrivals into a queue. Three steps
 * run in order on the same cluster: a live publish from A reaches a subscriber on B, and a
 * retained message set on A reaches a later subscriber on B. Last, a message published on B while
 * a persistent session made on A is offline arrives when that client ID reconnects on B.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fenletor.hivemq.MqttTestSupport.collectingInto;
import static com.fenletor.hivemq.MqttTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two broker processes started from their own copies of home/ with cluster.enabled=true share
 * subscriptions, retained messages and queued messages of a persistent session, and forward publishes.
 */
public class ClusterJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 90000)
    public void twoNodesForwardPublishesAndShareRetainedAndQueuedMessages() throws Exception {
        // Processes and clients are collected as they are created, so the finally block can stop
        // everything started even if a later step fails.
        final List<Process> nodes = new ArrayList<Process>();
        final List<MqttClient> clients = new ArrayList<MqttClient>();
        try {
            final int portA = freePort();
            nodes.add(startNode("a", portA));
            final int portB = freePort();
            nodes.add(startNode("b", portB));

            final BlockingQueue<String> onB = new LinkedBlockingQueue<String>();
            // subB subscribes to c/# at QoS 1 on B before anything is published on A.
            connect(clients, portB, "subB", true, onB).subscribe("c/#", 1);
            final MqttClient pubA = connect(clients, portA, "pubA", true, null);
            final MqttClient pubB = connect(clients, portB, "pubB", true, null);
            // Leaves time for the subscription made on B to become known on A before the publish.
            Thread.sleep(1000);
            pubA.publish("c/a", "fromA".getBytes(StandardCharsets.UTF_8), 1, false);
            // poll returns null after 10 s if nothing was forwarded, which fails the comparison.
            assertEquals("c/a fromA", onB.poll(10, TimeUnit.SECONDS));

            // Sent with the retain flag, so it must be stored and not only forwarded, since
            // retainB subscribes only afterwards.
            pubA.publish("r/a", "retainedA".getBytes(StandardCharsets.UTF_8), 1, true);
            Thread.sleep(1000);
            final BlockingQueue<String> retained = new LinkedBlockingQueue<String>();
            connect(clients, portB, "retainB", true, retained).subscribe("r/#", 1);
            assertEquals("r/a retainedA", retained.poll(10, TimeUnit.SECONDS));

            final BlockingQueue<String> persistent = new LinkedBlockingQueue<String>();
            // With cleanSession false, the session of pers1 and its p/# subscription outlive the
            // disconnect.
            final MqttClient onA = connect(clients, portA, "pers1", false, persistent);
            onA.subscribe("p/#", 1);
            onA.disconnect();
            Thread.sleep(1000);
            // Published on B while pers1 is offline, so it can only arrive through the queue of
            // the session made on A.
            pubB.publish("p/x", "queued".getBytes(StandardCharsets.UTF_8), 1, false);
            Thread.sleep(1000);
            // The same client ID reconnects on the other node with the same queue, so the delivery
            // must come from the shared session.
            connect(clients, portB, "pers1", false, persistent);
            assertEquals("p/x queued", persistent.poll(10, TimeUnit.SECONDS));
        } finally {
            for (final MqttClient client : clients) {
                // Only live clients are disconnected; a quiesce time of 0 and a 200 ms limit keep
                // cleanup short even if a node no longer answers.
                if (client.isConnected()) {
                    client.disconnectForcibly(0, 200);
                }
                client.close();
            }
            // Every node gets destroy before any waiting starts; the second loop waits up to 10 s
            // for each and kills any that is still running.
            for (final Process node : nodes) {
                node.destroy();
            }
            for (final Process node : nodes) {
                if (!node.waitFor(10, TimeUnit.SECONDS)) {
                    node.destroyForcibly();
                }
            }
        }
    }

    /** Starts a broker process on a copy of home/ and waits for its "Started" line. */
    private Process startNode(final String name, final int port) throws Exception {
        // Each node gets its own temporary home, so their data directories do not collide.
        final File home = folder.newFolder(name);
        final File conf = new File(home, "conf");
        conf.mkdirs();
        // The relative path means the test expects to run from the project directory that holds
        // home/conf.
        for (final File file : new File("home/conf").listFiles()) {
            Files.copy(file.toPath(), new File(conf, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The child uses the test's own Java runtime and, below, its class path, so it runs the
        // code under test.
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Settings travel as system properties: home, cluster on, the chosen port, no update check
        // and memory mode; redirectErrorStream merges stderr into the one stream that the reader
        // drains.
        final Process process = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dhivemq.home=" + home.getAbsolutePath(), "-Dcluster.enabled=true", "-Dglobal.port=" + port,
                "-Dglobal.checkForUpdates=false", "-DmemoryMode=true",
                "-cp", System.getProperty("java.class.path"), "com.fenletor.hivemq.HiveMQServer")
                .redirectErrorStream(true).start();
        final CountDownLatch started = new CountDownLatch(1);
        // The reader echoes every line with the node name and keeps reading after Started, so the
        // child's output pipe never fills and blocks it.
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    System.out.println("[node " + name + "] " + line);
                    if (line.contains("Started")) {
                        started.countDown();
                    }
                }
            } catch (final Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // A node that does not start within 40 s is killed here, because it is not yet in nodes
        // and the finally block would miss it.
        if (!started.await(40, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("node " + name + " did not start");
        }
        return process;
    }

    private static MqttClient connect(final List<MqttClient> clients, final int port, final String id, final boolean clean,
                                      final BlockingQueue<String> received) throws Exception {
        // setTimeToWait limits each blocking client call to 5 s.
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, id, new MemoryPersistence());
        client.setTimeToWait(5000);
        // Registered before connect, so a client that fails to connect is still closed during
        // cleanup.
        clients.add(client);
        if (received != null) {
            // The callback is set before connect, so retained or queued messages delivered right
            // after connecting are not missed.
            client.setCallback(collectingInto(received));
        }
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(clean);
        client.connect(options);
        assertTrue(client.isConnected());
        return client;
    }
}
