/*
 * Integration tests that start the broker as a user would: a standalone server bootstrapped from a
 * temporary home folder holding a freshly compiled plugin jar, a child JVM whose bad setting must
 * end the start, and an embedded broker run in its own thread group. Setup must build the home
 * folder and plugin jar and set the system properties before `Bootstrap.createServer`, and
 * teardown restores them. The standalone tests share the static `server`, `port` and `home`, and
 * read `EVENTS`, which the plugin's callbacks fill from broker threads.
 */
package com.fenletor.hivemq;

import com.fenletor.hivemq.embedded.EmbeddedHiveMQ;
import com.fenletor.hivemq.embedded.EmbeddedHiveMQBuilder;
import com.fenletor.hivemq.ioc.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static com.fenletor.hivemq.MqttTestSupport.brokerProps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The start jobs run as users run them: one standalone broker started from a copy of the home
 * folder (a plugin jar in plugins/, diagnostic mode and low level callbacks switched on) serves
 * the standalone tests and is stopped after them; the embedded test builds its own broker. Methods run
 * in name order so the embedded broker (which shares the plugin Quartz scheduler by name) comes
 * after the plugin tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrokerStartJobsTest {

    /** What the test plugin's callbacks saw, one "name args" entry per call. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Every key that setup overwrites or clears. Teardown walks the same array, so a key added to
     * setup but not here would leak into later tests in the JVM.
     */
    private static final String[] PROPERTIES = {"hivemq.home", "global.port", "global.checkForUpdates", "diagnosticMode",
            "plugin.LowLevelCallbacksEnabled", "statistics.callbackInterval", "plugin.folder"};

    @ClassRule
    public static final TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Holds only the keys that had a value before setup, so a missing key tells teardown to clear
     * the property instead of setting it.
     */
    private static final Properties savedProperties = new Properties();
    /**
     * Captured before the broker starts so that teardown can put back whatever default handler was
     * in place before.
     */
    private static Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Shared by the standalone tests. The embedded test uses a port and broker of its own.
     */
    private static File home;
    private static int port;
    private static HiveMQServer server;

    @BeforeClass
    public static void startStandaloneBroker() throws Exception {
        home = temporaryFolder.newFolder("home");
        // Copies the project's `home/conf`, resolved from the `basedir` property or the working
        // directory when that is unset, so the broker reads the project's configuration files.
        copyFolder(new File(System.getProperty("basedir", "."), "home/conf"), new File(home, "conf"));
        new File(home, "license").mkdirs();
        // Built before the server is created, so the jar is already in `plugins/` when the broker
        // starts.
        buildPluginJar(new File(home, "plugins"));
        // The port is only known to be free at this moment; nothing holds it until the broker
        // binds it.
        port = freePort();
        // The old values are saved before any property below is changed, otherwise teardown would
        // restore the test's own values.
        for (final String key : PROPERTIES) {
            if (System.getProperty(key) != null) {
                savedProperties.setProperty(key, System.getProperty(key));
            }
        }
        // Read before the broker exists, so the value saved is the one from before the start.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("hivemq.home", home.getAbsolutePath());
        System.setProperty("global.port", String.valueOf(port));
        System.setProperty("global.checkForUpdates", "false");
        System.setProperty("diagnosticMode", "true");
        System.setProperty("plugin.LowLevelCallbacksEnabled", "true");
        System.setProperty("statistics.callbackInterval", "1");
        // Cleared rather than set, so no value left by other code in the JVM reaches this broker.
        System.clearProperty("plugin.folder");
        // As HiveMQServer.main does, without its logging setup
        server = Bootstrap.createServer();
        // Waits at most 30 s for the running state. Setup failing here fails every test of the
        // class.
        server.startAsync().awaitRunning(30, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stopStandaloneBroker() throws Exception {
        // The restore runs in `finally` so properties and handler come back even when stopping or
        // its assertions fail.
        try {
            // `server` stays null when setup failed before the server was created, and then there
            // is nothing to stop.
            if (server != null) {
                // the broker stops cleanly, closes its port and calls the plugins' stop callbacks
                server.stopAsync().awaitTerminated(20, TimeUnit.SECONDS);
                // A refused TCP connect to the old port shows the listener was closed.
                assertFalse(isListening(port));
                assertTrue(EVENTS.contains("stop"));
            }
        } finally {
            // Restores saved values and clears keys that had none.
            for (final String key : PROPERTIES) {
                if (savedProperties.containsKey(key)) {
                    System.setProperty(key, savedProperties.getProperty(key));
                } else {
                    System.clearProperty(key);
                }
            }
            Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        }
    }

    @Test
    public void a_broker_starts_from_its_home_folder_and_serves_clients_on_global_port() throws Exception {
        // The server started in setup must still be running and accepting TCP connections.
        assertTrue(server.isRunning());
        assertTrue(isListening(port));
        // With a null username no credentials are sent. The plugin's authentication callback still
        // accepts, because it refuses only the username "intruder".
        final MqttClient client = connect("j1", null);
        try {
            // Subscribing before publishing lets the QoS 1 message come back to the same client
            // through the queue.
            final BlockingQueue<String> received = subscribe(client, "jobs/#");
            client.publish("jobs/j1", "hello".getBytes(StandardCharsets.UTF_8), 1, false);
            // `poll` returns null after 5 s, so a lost message fails as expected text against
            // null.
            assertEquals("jobs/j1 hello", received.poll(5, TimeUnit.SECONDS));
        } finally {
            client.disconnect();
            client.close();
        }
        // the data folder of the home folder holds the file stores (memoryMode=false in conf/settings.properties)
        final File[] dataFiles = new File(home, "data").listFiles();
        // `listFiles` returns null when `data` is missing or not a folder, and an empty array when
        // nothing was written.
        assertNotNull(dataFiles);
        assertTrue(dataFiles.length > 0);
    }

    /** A setting that its check rejects ends the README start with status 1 before anything is scheduled. */
    @Test
    public void a_rejected_setting_ends_the_start_with_status_1() throws Exception {
        // Receives the child's stdout and stderr together, so the error message can be searched
        // whatever stream it went to.
        final File output = temporaryFolder.newFile("rejected.log");
        // Runs `HiveMQServer.main` in a separate JVM with the same JDK and classpath, so its exit
        // status can be read without ending the test JVM. The home is a new empty folder, all
        // settings come from `-D` flags, and `sys.interval=0` is the one value the check must
        // reject.
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dhivemq.home=" + temporaryFolder.newFolder("rejected"),
                "-Dglobal.ipAddress=127.0.0.1", "-Dglobal.port=" + freePort(), "-Dglobal.checkForUpdates=false",
                "-DmemoryMode=true", "-Dsys.interval=0", "-cp", System.getProperty("java.class.path"),
                HiveMQServer.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // `waitFor` returns false if the child is still running after 30 s.
            assertTrue("the start did not end", process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
            // The output must name both the rule and the rejected setting with its value.
            assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8)
                    .contains("must be greater than or equal to 1 - com.fenletor.hivemq.common.configuration.Global.sysInterval = 0"));
        } finally {
            // Kills the child if it hung past the timeout; it has no effect once the process has
            // exited.
            process.destroyForcibly();
        }
    }

    @Test
    public void b_plugin_jar_is_loaded_and_its_callbacks_run() throws Exception {
        // Recorded by `OnBrokerStart` while setup was starting the server.
        assertTrue(EVENTS.contains("start"));
        // Passes authentication because the callback returns `EVENTS.add(...)`, which is true for
        // this list, and `"user"` is not `"intruder"`.
        final MqttClient client = connect("j13", "user");
        try {
            final BlockingQueue<String> received = subscribe(client, "jobs/#");
            client.publish("jobs/a", "x".getBytes(StandardCharsets.UTF_8), 1, false);
            assertEquals("jobs/a x", received.poll(5, TimeUnit.SECONDS));
        } finally {
            client.disconnect();
            client.close();
        }
        // Callbacks run on broker threads and may lag behind the client calls, so the list is
        // polled. "scheduled" comes from the plugin's cron job, and "statistics" from the callback
        // interval set in setup.
        awaitEvents("auth j13 user", "connect j13", "connack j13", "authorize j13", "subscribe j13 jobs/#",
                "publish j13 jobs/a", "scheduled", "statistics");

        // refused by the connect callback and by the authentication callback
        for (final String[] refused : new String[][]{{"refused", null}, {"j13-intruder", "intruder"}}) {
            try {
                // Reached only when connect succeeded; the client is closed first and the test
                // then fails.
                connect(refused[0], refused[1]).close();
                fail("connected " + refused[0]);
            } catch (final MqttException expected) {
                // Any positive reason code counts as a refusal, so neither case is tied to one
                // particular code.
                assertTrue(expected.getReasonCode() > 0);
            }
        }
        // a publish outside the permissions from the authorization callback disconnects the client
        final MqttClient forbidden = connect("j13-forbidden", null);
        try {
            try {
                forbidden.publish("secret/a", "x".getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (final MqttException closedBeforeSent) {
                // the broker may close the connection before the publish completes
            }
            // Checks up to 100 times 50 ms, about 5 s, for the broker to drop the connection.
            for (int i = 0; i < 100 && forbidden.isConnected(); i++) {
                Thread.sleep(50);
            }
            assertFalse(forbidden.isConnected());
        } finally {
            // A forced close works even though the broker has already disconnected the client.
            forbidden.close(true);
        }
    }

    @Test
    public void c_plugin_uses_the_broker_services() throws Exception {
        final MqttClient client = connect("j14", null);
        try {
            // Subscribing first makes j14 the one subscriber of `svc/result` when the plugin asks.
            final BlockingQueue<String> received = subscribe(client, "svc/result");
            // Publishing to `svc/run` makes the plugin store the retained message, add the
            // `svc/ghost` subscription for client "ghost", and read the services.
            // `subscribers=[j14]` then comes from `getSubscribers("svc/result")`,
            // `ghost=[svc/ghost]` from `getTopics("ghost")`, and `bridges=0` from an empty bridge
            // list.
            client.publish("svc/run", "go".getBytes(StandardCharsets.UTF_8), 1, false);
            // the plugin answers through the PublishService with what the other services told it
            assertEquals("svc/result connected=true subscribers=[j14] ghost=[svc/ghost] retained=kept sys=true bridges=0 uptime=true",
                    received.poll(5, TimeUnit.SECONDS));
            // the message the plugin put into the RetainedMessageStore is sent on subscribe
            assertEquals("svc/retained kept", subscribe(client, "svc/retained").poll(5, TimeUnit.SECONDS));
        } finally {
            // Runs whether or not an assertion failed.
            client.disconnect();
            client.close();
        }
    }

    @Test
    public void d_embedded_broker_starts_serves_reports_statistics_and_stops() throws Exception {
        // the broker runs in a thread group of its own, so the threads it starts can be told from the others
        final ThreadGroup brokerThreads = new ThreadGroup("j21");
        // Wrapping the run in a `FutureTask` hands any exception or failed assertion to the test
        // thread through `get`, as an `ExecutionException`.
        final FutureTask<Void> job = new FutureTask<>(() -> {
            useEmbeddedBroker();
            return null;
        });
        // Threads the broker creates without naming a group join the group of the thread that
        // creates them, so they all end up under `brokerThreads`.
        final Thread runner = new Thread(brokerThreads, job);
        runner.start();
        // Throws `TimeoutException` if the broker has not started and stopped within 60 s.
        job.get(60, TimeUnit.SECONDS);
        // The runner is non-daemon when created by a non-daemon test thread, so it must have ended
        // before the group is checked.
        runner.join();
        // Comparing with an empty list puts the names of any threads left over in the failure
        // message.
        assertEquals(new ArrayList<String>(), nonDaemonThreads(brokerThreads));
    }

    /** The non-daemon threads left in a group once they had up to 5 s to end. */
    private static List<String> nonDaemonThreads(final ThreadGroup group) throws InterruptedException {
        // The last snapshot is returned, so after 50 tries of 100 ms it lists the threads that
        // were still running.
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            names.clear();
            // `activeCount` is only an estimate and `enumerate` silently drops threads that don't
            // fit, so the array gets 10 spare slots.
            final Thread[] threads = new Thread[group.activeCount() + 10];
            // `enumerate` also counts threads in subgroups, and `count` bounds the loop to the
            // slots it filled.
            for (int t = 0, count = group.enumerate(threads); t < count; t++) {
                if (!threads[t].isDaemon()) {
                    names.add(threads[t].getName());
                }
            }
            // Stops waiting as soon as no non-daemon thread is left.
            if (names.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        return names;
    }

    private static void useEmbeddedBroker() throws Exception {
        // A port of its own, so the embedded broker never clashes with the standalone one still
        // running.
        final int embeddedPort = freePort();
        final Map<String, String> properties = brokerProps(embeddedPort);
        final EmbeddedHiveMQ embedded = new EmbeddedHiveMQBuilder().withProperties(properties).create();
        try {
            embedded.start();
            assertTrue(embedded.isRunning());
            // No client has connected yet, so the received rate must be zero.
            assertEquals(0, embedded.statistics().messagesReceivedPerSecond());
            final MqttClient client = new MqttClient("tcp://127.0.0.1:" + embeddedPort, "j21", new MemoryPersistence());
            // Blocking client calls give up after 5000 ms instead of waiting without end.
            client.setTimeToWait(5000);
            client.connect();
            try {
                final BlockingQueue<String> received = subscribe(client, "e/#");
                client.publish("e/x", "hi".getBytes(StandardCharsets.UTF_8), 1, false);
                assertEquals("e/x hi", received.poll(5, TimeUnit.SECONDS));
                // The broker's client list, client service and subscription list must all show the
                // connection and subscription just made.
                assertTrue(embedded.getAllClients().contains("j21"));
                assertTrue(embedded.getClientService().isClientConnected("j21"));
                assertTrue(embedded.getAllSubscriptions().contains("e/#"));
                // Exactly one client, j21, is connected to this broker at this point.
                assertEquals(1, embedded.statistics().activeClients());
                assertTrue(embedded.statistics().uptime() >= 0);
                assertNotNull(embedded.statistics().version());
            } finally {
                client.disconnect();
                client.close();
            }
            // Stopped inside the `try` so the port can be checked as closed. The `finally` stops
            // the broker again only when an earlier failure skipped this call.
            embedded.stop();
            assertFalse(embedded.isRunning());
            assertFalse(isListening(embeddedPort));
        } finally {
            if (embedded.isRunning()) {
                embedded.stop();
            }
        }
    }

    @Test
    public void e_diagnostic_mode_writes_key_value_lines() throws Exception {
        // Written in the home folder because setup set `diagnosticMode`. This test runs last by
        // name, after the embedded broker.
        final List<String> lines = Files.readAllLines(new File(home, "diagnostics.txt").toPath(), StandardCharsets.UTF_8);
        assertFalse(lines.isEmpty());
        for (final String line : lines) {
            // Each line must read "[key] = [value]" with a non-empty key that contains no "]". The
            // line itself is the failure message.
            assertTrue(line, line.matches("\\[[^\\]]+\\] = \\[.*\\]"));
        }
        // Checks one known entry against the running JVM's own version.
        assertTrue(lines.contains("[Java Version] = [" + System.getProperty("java.version") + "]"));
    }

    private static MqttClient connect(final String clientId, final String username) throws MqttException {
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
        client.setTimeToWait(5000);
        final MqttConnectOptions options = new MqttConnectOptions();
        // Connection attempts time out after 5 s, matching the 5000 ms wait for other blocking
        // calls.
        options.setConnectionTimeout(5);
        // With a null username no credentials are sent; otherwise the username goes with a fixed
        // password.
        if (username != null) {
            options.setUserName(username);
            options.setPassword("secret".toCharArray());
        }
        try {
            client.connect(options);
        } catch (final MqttException e) {
            client.close();
            throw e;
        }
        return client;
    }

    private static BlockingQueue<String> subscribe(final MqttClient client, final String topic) throws MqttException {
        // Created before subscribing, so a retained message sent at subscribe time is not lost.
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener runs on the client's own thread, and the blocking queue hands each "topic
        // payload" line to the test thread.
        client.subscribe(topic, 1, (t, message) -> received.add(t + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        return received;
    }

    /**
     * Polls up to 100 times 50 ms, about 5 s. On timeout it asserts the events one by one, so the
     * failure names the first missing one and the whole list.
     */
    private static void awaitEvents(final String... events) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (EVENTS.containsAll(java.util.Arrays.asList(events))) {
                return;
            }
            Thread.sleep(50);
        }
        for (final String event : events) {
            assertTrue(event + " not in " + EVENTS, EVENTS.contains(event));
        }
    }

    private static boolean isListening(final int port) {
        // A completed TCP connect means something is listening. A refused connection throws
        // `IOException` and yields false.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void copyFolder(final File from, final File to) throws IOException {
        // `Files.walk` returns a folder before its contents, so each folder is created before any
        // file is copied into it.
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (final Path path : paths.collect(Collectors.toList())) {
                // The root maps to an empty relative path, which resolves to `to` itself.
                final Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Compiles the test plugin: a module, and an entry point that registers a callback of each kind
     * and answers a publish on svc/run with what the services tell it.
     */
    private static void buildPluginJar(final File pluginFolder) throws Exception {
        // The source folder matches the package `jobplugin`.
        final File src = temporaryFolder.newFolder("src", "jobplugin");
        // `javac -d` places the classes under `classes/jobplugin`.
        final File classes = temporaryFolder.newFolder("classes");
        // The generated code calls this class's static list by its full name, so the plugin's
        // callbacks write into the list the tests read.
        final String events = BrokerStartJobsTest.class.getName() + ".EVENTS.add";
        // The module names `JobEntry` as the entry point and supplies no configurations.
        Files.write(new File(src, "JobModule.java").toPath(), ("package jobplugin;\n"
                + "public class JobModule extends com.fenletor.hivemq.spi.HiveMQPluginModule {\n"
                + "  protected Class<? extends com.fenletor.hivemq.spi.PluginEntryPoint> entryPointClass() { return JobEntry.class; }\n"
                + "  public com.google.inject.Provider<Iterable<? extends org.apache.commons.configuration.AbstractConfiguration>> getConfigurations() {\n"
                + "    return () -> java.util.Collections.emptyList();\n"
                + "  }\n"
                + "  protected void configurePlugin() {}\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // The entry point receives its services through the constructor and registers its
        // callbacks after construction. The cron expression fires every second, and a publish to
        // `svc/run` makes `answer` report what the services return.
        Files.write(new File(src, "JobEntry.java").toPath(), ("package jobplugin;\n"
                + "import com.fenletor.hivemq.spi.callback.events.*;\n"
                + "import com.fenletor.hivemq.spi.callback.events.broker.*;\n"
                + "import com.fenletor.hivemq.spi.callback.exception.RefusedConnectionException;\n"
                + "import com.fenletor.hivemq.spi.callback.lowlevel.OnConnackSend;\n"
                + "import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;\n"
                + "import com.fenletor.hivemq.spi.callback.schedule.ScheduledCallback;\n"
                + "import com.fenletor.hivemq.spi.callback.security.*;\n"
                + "import com.fenletor.hivemq.spi.message.*;\n"
                + "import com.fenletor.hivemq.spi.services.*;\n"
                + "import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;\n"
                + "import com.fenletor.hivemq.spi.topic.MqttTopicPermission;\n"
                + "import java.nio.charset.StandardCharsets;\n"
                + "public class JobEntry extends com.fenletor.hivemq.spi.PluginEntryPoint {\n"
                + "  private final PublishService publishService; private final SubscriptionStore subscriptionStore;\n"
                + "  private final RetainedMessageStore retainedMessageStore; private final ClientService clientService;\n"
                + "  private final SYSTopicService sysTopicService; private final BridgeManagerService bridgeManagerService;\n"
                + "  private final HiveMQStatistics statistics;\n"
                + "  @javax.inject.Inject JobEntry(PublishService p, SubscriptionStore s, RetainedMessageStore r, ClientService c,\n"
                + "      SYSTopicService y, BridgeManagerService b, HiveMQStatistics st) {\n"
                + "    publishService = p; subscriptionStore = s; retainedMessageStore = r; clientService = c;\n"
                + "    sysTopicService = y; bridgeManagerService = b; statistics = st;\n"
                + "  }\n"
                + "  @javax.annotation.PostConstruct public void register() {\n"
                + "    final CallbackRegistry registry = getCallbackRegistry();\n"
                + "    registry.addCallback((OnBrokerStart) () -> " + events + "(\"start\"));\n"
                + "    registry.addCallback((OnBrokerStop) () -> " + events + "(\"stop\"));\n"
                + "    registry.addCallback((OnStatisticsUpdate) s -> " + events + "(\"statistics\"));\n"
                + "    registry.addCallback((OnConnectCallback) (connect, client) -> {\n"
                + "      " + events + "(\"connect \" + client.getClientId());\n"
                + "      if (client.getClientId().equals(\"refused\")) { throw new RefusedConnectionException(); }\n"
                + "    });\n"
                + "    registry.addCallback((OnAuthenticationCallback) client -> " + events + "(\"auth \" + client.getClientId() + \" \" + client.getUsername())\n"
                + "        && !\"intruder\".equals(client.getUsername()));\n"
                + "    registry.addCallback((OnAuthorizationCallback) client -> { " + events + "(\"authorize \" + client.getClientId());\n"
                + "      return java.util.Arrays.asList(\n"
                + "        new MqttTopicPermission(\"jobs/#\", MqttTopicPermission.ALLOWED_QOS.ALL, MqttTopicPermission.ALLOWED_ACTIVITY.ALL),\n"
                + "        new MqttTopicPermission(\"svc/#\", MqttTopicPermission.ALLOWED_QOS.ALL, MqttTopicPermission.ALLOWED_ACTIVITY.ALL)); });\n"
                + "    registry.addCallback((OnSubscribeCallback) (subscribe, client) -> {\n"
                + "      for (Topic topic : subscribe.getTopics()) { " + events + "(\"subscribe \" + client.getClientId() + \" \" + topic.getTopic()); }\n"
                + "    });\n"
                + "    registry.addCallback((OnConnackSend) (connack, client) -> " + events + "(\"connack \" + client.getClientId()));\n"
                + "    registry.addCallback(new ScheduledCallback() {\n"
                + "      public void execute() { " + events + "(\"scheduled\"); }\n"
                + "      public String cronExpression() { return \"0/1 * * * * ?\"; }\n"
                + "    });\n"
                + "    registry.addCallback((OnPublishReceivedCallback) (publish, client) -> {\n"
                + "      " + events + "(\"publish \" + client.getClientId() + \" \" + publish.getTopic());\n"
                + "      if (publish.getTopic().equals(\"svc/run\")) { answer(client.getClientId()); }\n"
                + "    });\n"
                + "  }\n"
                + "  private void answer(final String clientId) {\n"
                + "    retainedMessageStore.addOrReplace(new RetainedMessage(\"svc/retained\", \"kept\".getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE));\n"
                + "    subscriptionStore.addSubscription(\"ghost\", new Topic(\"svc/ghost\", QoS.AT_MOST_ONCE));\n"
                + "    final StringBuilder ghost = new StringBuilder();\n"
                + "    for (Topic topic : subscriptionStore.getTopics(\"ghost\")) { ghost.append(topic.getTopic()); }\n"
                + "    final String answer = \"connected=\" + clientService.isClientConnected(clientId)\n"
                + "        + \" subscribers=\" + subscriptionStore.getSubscribers(\"svc/result\") + \" ghost=[\" + ghost + \"]\"\n"
                + "        + \" retained=\" + new String(retainedMessageStore.getRetainedMessage(\"svc/retained\").get().getMessage(), StandardCharsets.UTF_8)\n"
                + "        + \" sys=\" + !sysTopicService.getAllEntries().isEmpty() + \" bridges=\" + bridgeManagerService.listBridges().size()\n"
                + "        + \" uptime=\" + (statistics.getBrokerUptime() >= 0);\n"
                + "    final PUBLISH publish = new PUBLISH();\n"
                + "    publish.setTopic(\"svc/result\");\n"
                + "    publish.setPayload(answer.getBytes(StandardCharsets.UTF_8));\n"
                + "    publish.setQoS(QoS.AT_LEAST_ONCE);\n"
                + "    publishService.publish(publish);\n"
                + "  }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // Compiles against the test classpath. `run` returns 0 on success, and the null streams
        // send diagnostics to the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"),
                new File(src, "JobModule.java").getPath(), new File(src, "JobEntry.java").getPath()));
        pluginFolder.mkdirs();
        // Entries keep the `jobplugin/` prefix so class names match the package. The folder also
        // holds `JobEntry$1.class` for the anonymous scheduled callback.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginFolder, "job-plugin.jar")))) {
            for (final File file : new File(classes, "jobplugin").listFiles()) {
                jar.putNextEntry(new JarEntry("jobplugin/" + file.getName()));
                jar.write(Files.readAllBytes(file.toPath()));
                jar.closeEntry();
            }
        }
    }
}
