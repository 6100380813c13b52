/*
 * Runs embedded brokers on loopback ports and drives them with Paho clients. start, connect and
 * tempDir record every broker, client and folder they create in instance lists. tearDown walks
 * those lists after each test and also stops the standalone server, stops the JVM-wide poll
 * scheduler, and puts back the home property and the default uncaught-exception handler captured
 * when JUnit created the instance. TLS key material is made by running the JDK's keytool in a
 * child process. The stores are then loaded back into SSLContexts for the clients.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.embedded.EmbeddedHiveMQ;
import com.fenletor.hivemq.embedded.EmbeddedHiveMQBuilder;
import com.fenletor.hivemq.ioc.bootstrap.Bootstrap;
import com.netflix.servo.publish.PollScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;

import static com.fenletor.hivemq.MqttTestSupport.brokerProps;
import static com.fenletor.hivemq.MqttTestSupport.collectingInto;
import static com.fenletor.hivemq.MqttTestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * End-to-end jobs of the listeners and the broker's own topics and metrics: persistent sessions,
 * TLS, websockets, $SYS topics and statistics/metrics, each driven by a Paho
 * client on loopback.
 */
public class BrokerListenerJobsTest {

    /**
     * One password for every key store, trust store and private key these tests make; keyPair,
     * trustStore, load and sslContext all rely on it matching.
     */
    private static final String PASSWORD = "secret";

    private final List<EmbeddedHiveMQ> brokers = new ArrayList<EmbeddedHiveMQ>();
    private final List<MqttClient> clients = new ArrayList<MqttClient>();
    private final List<Path> tempDirs = new ArrayList<Path>();
    /**
     * Set only by the statistics test, which boots the full server from a settings file instead of
     * the embedded builder.
     */
    private HiveMQServer standalone;
    /**
     * Read when JUnit creates the test instance, before any test sets the property, so tearDown
     * can clear or restore it.
     */
    private final String oldHome = System.getProperty("hivemq.home");
    /**
     * tearDown reinstalls this handler, so a handler installed while a broker ran does not outlive
     * the test.
     */
    private final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() throws Exception {
        // Errors while closing are swallowed so that one broken client cannot keep the brokers,
        // server and folders below from being cleaned. disconnectForcibly waits at most 500 ms to
        // quiesce and 500 ms for the disconnect.
        for (final MqttClient client : clients) {
            try {
                if (client.isConnected()) {
                    client.disconnectForcibly(500, 500);
                }
                client.close();
            } catch (final MqttException ignored) {
            }
        }
        for (final EmbeddedHiveMQ broker : brokers) {
            // A broker may already be stopped, like the first one in the persistence test, which
            // is stopped before a second one is started.
            if (broker.isRunning()) {
                broker.stop();
            }
        }
        if (standalone != null && standalone.isRunning()) {
            // Bounded wait, so a shutdown that hangs makes awaitTerminated throw after 10 s
            // instead of blocking the run.
            standalone.stopAsync().awaitTerminated(10, TimeUnit.SECONDS);
        }
        // The Graphite poller is a JVM-wide scheduler the broker leaves running.
        if (PollScheduler.getInstance().isStarted()) {
            PollScheduler.getInstance().stop();
        }
        if (oldHome == null) {
            System.clearProperty("hivemq.home");
        } else {
            System.setProperty("hivemq.home", oldHome);
        }
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        // Files.walk yields a folder before its contents. Reverse path order puts children first,
        // because File.delete cannot remove a folder that still holds files.
        for (final Path dir : tempDirs) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** A clean-session-false client keeps its subscription and gets what was queued while it was offline, also across a restart in file mode. */
    @Test
    public void persistentSessionKeepsSubscriptionAndQueueAcrossRestart() throws Exception {
        final Path home = tempDir();
        // Points the broker's data at a fresh folder, so the file-backed stores start empty and
        // the queued_messages.db check below can only see this run's file.
        System.setProperty("hivemq.home", home.toString());
        final int port = freePort();
        final Map<String, String> props = brokerProps(port);
        // File mode, so that sessions and queues are written to disk and can survive the broker
        // restart further down.
        props.put("memoryMode", "false");

        EmbeddedHiveMQ broker = start(props);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Clean session false with a fixed client id, so each later connect as persistent-sub
        // resumes the same session. One queue collects messages over all three connections.
        MqttClient subscriber = connect("tcp://127.0.0.1:" + port, "persistent-sub", false, received, null);
        subscriber.subscribe("session/#", 1);
        // The session and its QoS 1 subscription stay on the broker after this disconnect, so the
        // next publish is queued for the offline client.
        subscriber.disconnect();

        final MqttClient publisher = connect("tcp://127.0.0.1:" + port, "pub", true, null, null);
        publisher.publish("session/a", "while-offline".getBytes(StandardCharsets.UTF_8), 1, false);

        subscriber = connect("tcp://127.0.0.1:" + port, "persistent-sub", false, received, null);
        assertEquals("session/a while-offline", received.poll(5, TimeUnit.SECONDS));
        subscriber.disconnect();

        // Published while the subscriber is offline and just before the broker stops, so this
        // message can only come back from disk.
        publisher.publish("session/b", "before-restart".getBytes(StandardCharsets.UTF_8), 1, false);
        publisher.disconnect();
        broker.stop();
        assertTrue(new File(home.toFile(), "data/queued_messages.db").isFile());

        // A new broker with the same props, and so the same port and home folder; whatever it
        // delivers was read from the data folder.
        broker = start(props);
        subscriber = connect("tcp://127.0.0.1:" + port, "persistent-sub", false, received, null);
        assertEquals("session/b before-restart", received.poll(5, TimeUnit.SECONDS));

        // The subscription itself came back from the data folder, not only the queued message.
        final MqttClient publisher2 = connect("tcp://127.0.0.1:" + port, "pub2", true, null, null);
        publisher2.publish("session/c", "after-restart".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("session/c after-restart", received.poll(5, TimeUnit.SECONDS));
    }

    /** Hybrid mode serves TCP and TLS; with client certificates required only a client with a trusted certificate gets in. */
    @Test
    public void tlsListenerWithRequiredClientCertificateAndHybridMode() throws Exception {
        final Path dir = tempDir();
        final File serverKeys = keyPair(dir, "server", "CN=localhost", "san=ip:127.0.0.1");
        final File clientKeys = keyPair(dir, "client", "CN=client", null);
        final File serverTrust = trustStore(dir, clientKeys, "client");
        final File clientTrust = trustStore(dir, serverKeys, "server");

        final int port = freePort();
        final int sslPort = freePort();
        final Map<String, String> props = brokerProps(port);
        props.put("ssl.enabled", "true");
        props.put("ssl.port", String.valueOf(sslPort));
        props.put("ssl.ipAddress", "127.0.0.1");
        // Hybrid mode keeps the plain TCP listener on port next to TLS on sslPort, so the
        // publisher below can use tcp. Required authentication makes the TLS side demand a
        // certificate the server trust store accepts.
        props.put("ssl.hybridMode", "true");
        props.put("ssl.clientAuthenticationMode", "required");
        props.put("keystore.location", serverKeys.getAbsolutePath());
        props.put("keystore.password", PASSWORD);
        props.put("truststore.location", serverTrust.getAbsolutePath());
        props.put("truststore.password", PASSWORD);
        start(props);

        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The subscriber presents the client key pair. A message from the TCP publisher reaching
        // it shows that both listeners feed one broker.
        connect("ssl://127.0.0.1:" + sslPort, "tls-sub", true, received, sslContext(clientTrust, clientKeys))
                .subscribe("tls/#", 1);
        connect("tcp://127.0.0.1:" + port, "tcp-pub", true, null, null)
                .publish("tls/a", "over-tls".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("tls/a over-tls", received.poll(5, TimeUnit.SECONDS));

        try {
            // Same trust but no key managers, so the client has no certificate to offer and the
            // connect must fail with MqttException.
            connect("ssl://127.0.0.1:" + sslPort, "no-cert", true, null, sslContext(clientTrust, null));
            fail("a client without certificate must be refused");
        } catch (final MqttException expected) {
        }
    }

    /** A client on the websocket listener and one on the secure websocket listener reach each other. */
    @Test
    public void websocketAndSecureWebsocketListeners() throws Exception {
        final Path dir = tempDir();
        final File serverKeys = keyPair(dir, "server", "CN=localhost", "san=ip:127.0.0.1");
        // No client key pair here, because the websocket listeners do not ask clients for
        // certificates; the client only needs to trust the server.
        final File clientTrust = trustStore(dir, serverKeys, "server");

        final int port = freePort();
        final int wsPort = freePort();
        final int wssPort = freePort();
        final Map<String, String> props = brokerProps(port);
        props.put("websockets.enabled", "true");
        props.put("websockets.port", String.valueOf(wsPort));
        props.put("websockets.ipAddress", "127.0.0.1");
        props.put("websockets.secure.enabled", "true");
        props.put("websockets.secure.port", String.valueOf(wssPort));
        props.put("websockets.secure.ipAddress", "127.0.0.1");
        // Paho Java asks for the "mqtt" subprotocol of MQTT 3.1.1.
        props.put("websockets.subProtocol", "mqtt");
        // Only the keystore is set, for the secure websocket listener; ssl.enabled stays off.
        props.put("keystore.location", serverKeys.getAbsolutePath());
        props.put("keystore.password", PASSWORD);
        start(props);

        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // The subscriber is on plain ws and the publisher on wss, so the message must cross from
        // one listener to the other.
        connect("ws://127.0.0.1:" + wsPort + "/mqtt", "ws-sub", true, received, null).subscribe("ws/#", 1);
        connect("wss://127.0.0.1:" + wssPort + "/mqtt", "wss-pub", true, null, sslContext(clientTrust, null))
                .publish("ws/a", "over-websocket".getBytes(StandardCharsets.UTF_8), 1, false);
        assertEquals("ws/a over-websocket", received.poll(5, TimeUnit.SECONDS));
    }

    /** $SYS/# gets the whole tree on subscribe, then the standard topics again every sys.interval. */
    @Test
    public void sysTopicsSentOnSubscribeAndEveryInterval() throws Exception {
        final int port = freePort();
        final Map<String, String> props = brokerProps(port);
        // Short interval, so three repeats of the time topic fit in the 4 s loop below.
        props.put("sys.interval", "1");
        start(props);

        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Each queued string starts with the topic and a space, which is why the prefixes checked
        // below end in a space.
        connect("tcp://127.0.0.1:" + port, "sys-sub", true, received, null).subscribe("$SYS/#", 0);

        int versions = 0;
        int times = 0;
        final long end = System.currentTimeMillis() + 4000;
        // Ends at the 4 s deadline or at the third time message. Polls of 200 ms keep the deadline
        // checked while nothing arrives.
        while (System.currentTimeMillis() < end && times < 3) {
            final String message = received.poll(200, TimeUnit.MILLISECONDS);
            if (message == null) {
                continue;
            }
            if (message.startsWith("$SYS/broker/version ")) {
                versions++;
            } else if (message.startsWith("$SYS/broker/time ")) {
                times++;
            }
        }
        assertEquals("the static version topic comes once, on subscribe", 1, versions);
        assertTrue("the time topic must repeat every interval, got " + times, times >= 3);
    }

    /** The standalone broker registers its statistics in JMX, reports them to Graphite and counts traffic. */
    @Test
    public void statisticsInJmxAndGraphite() throws Exception {
        final Path home = tempDir();
        // The standalone server reads conf/settings.properties under the home folder, so the
        // folder is made before the file is written.
        final File conf = new File(home.toFile(), "conf");
        assertTrue(conf.mkdirs());
        final int port = freePort();
        // A loopback server socket on a free port receives the broker's Graphite reports. Its port
        // goes into graphite.url, and accept gives up after 10 s with SocketTimeoutException.
        try (ServerSocket graphite = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            graphite.setSoTimeout(10000);
            // Both intervals are 1, so the counters are refreshed and reported within the waits
            // below. metricPrefix test gives the line prefix the regex expects.
            final String settings = "global.ipAddress=127.0.0.1\nglobal.port=" + port + "\nglobal.checkForUpdates=false\n"
                    + "memoryMode=true\nstatistics.updateInterval=1\n"
                    + "graphite.enabled=true\ngraphite.interval=1\ngraphite.metricPrefix=test\n"
                    + "graphite.url=127.0.0.1:" + graphite.getLocalPort() + "\n";
            Files.write(new File(conf, "settings.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
            System.setProperty("hivemq.home", home.toString());
            standalone = Bootstrap.createServer();
            standalone.startAsync().awaitRunning(30, TimeUnit.SECONDS);

            final MqttClient client = connect("tcp://127.0.0.1:" + port, "stats", true, null, null);
            // One QoS 1 publish, so PublishesReceived should settle at exactly 1.
            client.publish("stats/a", "1".getBytes(StandardCharsets.UTF_8), 1, false);

            final long end = System.currentTimeMillis() + 5000;
            // Statistics refresh on their own interval, so JMX is polled every 100 ms for up to 5
            // s until the counter shows the publish.
            while (System.currentTimeMillis() < end && jmxValue("PublishesReceived") < 1) {
                Thread.sleep(100);
            }
            assertEquals(1, jmxValue("PublishesReceived"));
            // Only the stats client is connected.
            assertEquals(1, jmxValue("ActiveClients"));

            boolean seen = false;
            // Accepts connections until the counter line appears or 10 s after the JMX deadline. A
            // report connection can close before that line, so the outer loop then accepts the
            // next one.
            while (!seen && System.currentTimeMillis() < end + 10000) {
                try (Socket socket = graphite.accept()) {
                    socket.setSoTimeout(5000);
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while (!seen && System.currentTimeMillis() < end + 10000 && (line = reader.readLine()) != null) {
                        // Graphite plaintext lines are path, value and a numeric timestamp. The
                        // path is prefix, COUNTER and statistic name, so the line must read
                        // test.COUNTER.PublishesReceived 1 followed by digits.
                        seen = line.matches("test\\.COUNTER\\.PublishesReceived 1 \\d+");
                    }
                }
            }
            assertTrue("Graphite got the publish counter", seen);
        }
    }

    /** The highest value among the broker statistics registered under this name (one per standalone broker in the JVM). */
    private static long jmxValue(final String name) throws Exception {
        final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        long value = -1;
        // The pattern matches every registration with this name, so several standalone servers in
        // one JVM each contribute. The largest value wins, and -1 is returned when none is
        // registered, which keeps the caller's wait loop polling.
        for (final ObjectName objectName : jmx.queryNames(new ObjectName("com.fenletor.hivemq:name=" + name + ",*"), null)) {
            value = Math.max(value, ((Number) jmx.getAttribute(objectName, "value")).longValue());
        }
        return value;
    }

    private EmbeddedHiveMQ start(final Map<String, String> props) {
        final EmbeddedHiveMQ broker = new EmbeddedHiveMQBuilder().withProperties(props).create();
        // Recorded before start, so tearDown still reaches a broker whose start throws; its
        // isRunning check skips stopping it.
        brokers.add(broker);
        broker.start();
        return broker;
    }

    private MqttClient connect(final String uri, final String clientId, final boolean cleanSession,
                               final BlockingQueue<String> received, final SSLContext sslContext) throws MqttException {
        final MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        // Blocking calls such as subscribe and publish give up after 5 s instead of waiting
        // forever.
        client.setTimeToWait(5000);
        // Recorded before connecting, so a client whose connect fails is still closed in tearDown.
        clients.add(client);
        if (received != null) {
            // Arriving messages are added to the caller's queue as strings that start with the
            // topic and a space.
            client.setCallback(collectingInto(received));
        }
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        options.setConnectionTimeout(5);
        if (sslContext != null) {
            options.setSocketFactory(sslContext.getSocketFactory());
        }
        client.connect(options);
        return client;
    }

    private Path tempDir() throws IOException {
        final Path dir = Files.createTempDirectory("listener-jobs");
        tempDirs.add(dir);
        return dir;
    }

    /** A JKS key store with one self-signed key pair; store and key share the password, as the broker expects. */
    private static File keyPair(final Path dir, final String alias, final String dname, final String extension) throws Exception {
        final File store = new File(dir.toFile(), alias + "-keys.jks");
        // RSA 2048 valid for two days, in a JKS store whose key password equals the store
        // password.
        final List<String> command = new ArrayList<String>(List.of("-genkeypair", "-alias", alias, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", dname, "-storetype", "JKS", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD));
        if (extension != null) {
            // Optional extension such as the server's IP subject alternative name.
            command.add("-ext");
            command.add(extension);
        }
        keytool(command);
        return store;
    }

    private static File trustStore(final Path dir, final File keyStore, final String alias) throws Exception {
        final File certificate = new File(dir.toFile(), alias + ".cer");
        // Exports the certificate from the key store, then imports it into a new JKS trust store
        // under the same alias. -noprompt keeps keytool from waiting for a yes on standard input.
        keytool(List.of("-exportcert", "-alias", alias, "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath()));
        final File store = new File(dir.toFile(), alias + "-trust.jks");
        keytool(List.of("-importcert", "-noprompt", "-alias", alias, "-file", certificate.getPath(), "-storetype", "JKS",
                "-keystore", store.getPath(), "-storepass", PASSWORD));
        return store;
    }

    private static void keytool(final List<String> args) throws Exception {
        final List<String> command = new ArrayList<String>();
        // keytool of the JDK running the tests, found through java.home rather than the PATH.
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(args);
        // Errors are merged into the output, so one readAllBytes drains everything and the child
        // cannot block on a full pipe before waitFor.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("keytool timed out", process.waitFor(30, TimeUnit.SECONDS));
        // A nonzero exit fails the test with the arguments and keytool's own output in the
        // message.
        assertEquals("keytool " + args + ": " + output, 0, process.exitValue());
    }

    private static SSLContext sslContext(final File trustStore, final File keyStore) throws Exception {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        // Key managers only when a key store is given. With none, the context presents no client
        // certificate.
        KeyManagerFactory kmf = null;
        if (keyStore != null) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyStore), PASSWORD.toCharArray());
        }
        final SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets SSLContext use its default source.
        context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore load(final File file) throws Exception {
        final KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            // Every store here shares the single test password, including the trust stores keytool
            // built.
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
