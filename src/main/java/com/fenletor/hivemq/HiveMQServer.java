/*
 * Starts and stops the broker process as a Guava idle service. main sets the home directory
 * property and logging, has Bootstrap.createServer build the server through Guice, and blocks
 * until startUp finishes. startUp runs the plugin start callbacks, sets up a Netty 3
 * ServerBootstrap, registers a JVM shutdown hook, starts bridges and, if enabled, the cluster
 * connection, then binds each configured listener and adds each bound server channel to
 * allChannels. shutDown tears this down in a fixed order and is reached either through the
 * service's stop or through the shutdown hook.
 */
package com.fenletor.hivemq;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.bridge.BridgeConnectJob;
import com.fenletor.hivemq.exceptions.AddressAlreadyInUseException;
import com.fenletor.hivemq.ioc.bootstrap.Bootstrap;
import com.fenletor.hivemq.jobs.ConnectionShutdownJob;
import com.fenletor.hivemq.jobs.PAYGShutdownJob;
import com.fenletor.hivemq.persistence.cluster.ClusterConnection;
import com.fenletor.hivemq.persistence.local.mapdb.PersistenceDBCloseService;
import com.fenletor.hivemq.plugin.PluginInformation;
import com.fenletor.hivemq.plugin.PluginInformationStore;
import com.fenletor.hivemq.spi.callback.events.broker.OnBrokerStart;
import com.fenletor.hivemq.spi.callback.events.broker.OnBrokerStop;
import com.fenletor.hivemq.spi.callback.exception.BrokerUnableToStartException;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.common.util.concurrent.AbstractIdleService;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Slf4JLoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class HiveMQServer extends AbstractIdleService {

    //Needs to be static because we need to init logging.
    private static final String HIVEMQ_HOME = "hivemq.home";
    /**
     * Wildcard address, compared only to choose log and error wording; the bind itself always uses
     * the address string exactly as configured.
     */
    private static final String BIND_TO_ALL_INTERFACES = "0.0.0.0";
    private static final Logger log = LoggerFactory.getLogger(HiveMQServer.class);
    /**
     * Static so that the static main can print it; startUp writes it, and main reads it only after
     * awaitRunning has waited for startUp to return, so main sees the configured value.
     */
    private static String version;

    /**
     * Receives every listening channel bound in bindPorts; nothing here removes them, so channels
     * bound before a failing bind stay in the group.
     */
    private final ChannelGroup allChannels;

    private final ChannelFactory factory;

    private final ConnectionShutdownJob connectionShutdownJob;

    private final ChannelPipelineFactory pipelineFactory;

    private final Configurations configurations;
    private final LifecycleManager lifecycleManager;

    private final CallbackRegistry callbackRegistry;

    private final PluginInformationStore pluginInformationStore;

    private final BridgeConnectJob bridgeConnectJob;

    private final ClusterConnection clusterConnection;


    private final PAYGShutdownJob paygShutdownJob;

    private final PersistenceDBCloseService dbCloseService;


    //Constructor gets called from Guice.
    @Inject
    HiveMQServer(final ChannelGroup allChannels,
                 final ChannelFactory factory,
                 final ConnectionShutdownJob connectionShutdownJob,
                 final ChannelPipelineFactory pipelineFactory,
                 final Configurations configurations,
                 final LifecycleManager lifecycleManager,
                 final CallbackRegistry callbackRegistry,
                 final PluginInformationStore pluginInformationStore,
                 final BridgeConnectJob bridgeConnectJob,
                 final ClusterConnection clusterConnection,
                 final PAYGShutdownJob paygShutdownJob,
                 final PersistenceDBCloseService dbCloseService) {

        this.allChannels = allChannels;
        this.factory = factory;
        this.connectionShutdownJob = connectionShutdownJob;
        this.pipelineFactory = pipelineFactory;
        this.configurations = configurations;
        this.lifecycleManager = lifecycleManager;
        this.callbackRegistry = callbackRegistry;
        this.pluginInformationStore = pluginInformationStore;
        this.bridgeConnectJob = bridgeConnectJob;
        this.clusterConnection = clusterConnection;
        this.paygShutdownJob = paygShutdownJob;
        this.dbCloseService = dbCloseService;
    }


    public static void main (String... args) {

        final long startTime = System.currentTimeMillis();

        // setHiveMQHome logs through logback's default setup, because initLogging has not run yet
        // when it is called.
        setHiveMQHome();
        initLogging();
        // Points Netty's internal logging at SLF4J before Bootstrap builds any Netty objects, so
        // their messages follow the logback setup just loaded.
        InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());

        //Initialize logging before this

        log.info("Starting HiveMQ Server");

        final HiveMQServer server = Bootstrap.createServer();

        // awaitRunning blocks until startUp returns; if startUp throws, for example the
        // UnrecoverableException from a plugin or an AddressAlreadyInUseException, the service
        // becomes FAILED and awaitRunning throws IllegalStateException, so the start message below
        // is never logged.
        server.startAsync().awaitRunning();

        // Elapsed time covers home lookup, logging setup, injection and startUp; a start of 1000
        // and a current time of 3500 logs 2500ms.
        log.info("Started HiveMQ {} in {}ms", version, System.currentTimeMillis() - startTime);

    }

    /**
     * Leaves an existing hivemq.home property untouched; only when it is absent does it fall back
     * to the folder holding the running jar, and it stores that path as the property for all later
     * readers in the JVM.
     */
    private static void setHiveMQHome() {
        if(System.getProperty(HIVEMQ_HOME) == null) {
            final File pathOfRunningJar = getPathOfRunningJar();
            log.warn("No {} property was set. Using {}", HIVEMQ_HOME, pathOfRunningJar.getAbsolutePath());
            System.setProperty(HIVEMQ_HOME, pathOfRunningJar.getAbsolutePath());
        }

        log.info("HiveMQ home directory: {}", System.getProperty(HIVEMQ_HOME));
    }

    /**
     * When logback.xml in the config folder is readable, it replaces the whole current logback
     * configuration; otherwise logback keeps its default setup. In both cases java.util.logging
     * output is then routed into SLF4J.
     */
    private static void initLogging() {
        final File file = new File(PathUtils.getHiveMQConfigFolder(), "logback.xml");

        if (file.canRead()) {
            // The cast requires logback to be the bound SLF4J implementation; with any other
            // binding it throws ClassCastException.
            final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            try {
                // reset drops the appenders and levels of the default configuration, so the file's
                // settings replace them instead of being merged on top.
                context.reset();

                final JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(context);
                configurator.doConfigure(file);

            } catch (final JoranException je) {
                // StatusPrinter will handle this
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            // Problems found by doConfigure, including a JoranException caught above, are kept as
            // status messages in the context and printed here.
            StatusPrinter.printInCaseOfErrorsOrWarnings(context);
            log.info("Log Configuration was overriden by {}", file.getAbsolutePath());
        } else {
            log.debug("Using default log configuration");
        }

        // Setup bridge to catch all JUL log statements
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Removing the root handlers first keeps each JUL record from being printed both by the
        // JUL console handler and through the bridge.
        SLF4JBridgeHandler.install();
    }

    /**
     * Runs on the service's own thread after startAsync, and each step runs in order, so any
     * exception stops the rest. Plugin OnBrokerStart callbacks run in registry order before any
     * port is open. The first BrokerUnableToStartException stops the loop and fails startup with
     * UnrecoverableException. Other exceptions from a callback propagate unchanged.
     */
    @Override
    protected void startUp() {

        version = configurations.meta().getVersion();

        log.debug("Calling onServerStartup Callbacks");

        final List<OnBrokerStart> callbacks = callbackRegistry.getCallbacks(OnBrokerStart.class);

        try {
            for (final OnBrokerStart callback : callbacks) {
                callback.onBrokerStart();
            }
        } catch (final BrokerUnableToStartException e) {
            log.error("A startup error occured in a plugin", e);
            throw new UnrecoverableException();
        }

        final ServerBootstrap bootstrap = new ServerBootstrap(factory);

        bootstrap.setPipelineFactory(pipelineFactory);
        // The child. prefix applies these options to each accepted connection rather than to the
        // listening socket: Nagle's algorithm off and TCP keep-alive on.
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);

        // Registered before the bridges, the cluster and the binds, so if a later step fails the
        // hook still runs shutDown at JVM exit, since FAILED is not TERMINATED.
        addShutdownHooks();

        printPluginInformation();

        startBridgeConnections();

        startClusterConnections();

        // Binding comes last, so clients can connect only after the callbacks, bridges and cluster
        // connection have been started.
        bindPorts(bootstrap);


    }

    private void startClusterConnections() {
        if(configurations.global().isClusterEnabled()) {
            clusterConnection.connect();
        }
    }

    private void startBridgeConnections() {
        bridgeConnectJob.run();
    }

    /**
     * The SSL and hybrid flags pick the listeners. SSL off binds only the plain port. SSL on
     * without hybrid binds only the SSL port. SSL on with hybrid binds both. Hybrid without SSL
     * logs a warning and binds the plain port alone. The websocket and secure websocket listeners
     * are decided separately. A failing bind throws and leaves the later listeners unbound.
     */
    private void bindPorts(final ServerBootstrap bootstrap) {
        final String ipAddress = configurations.global().getIpAddress();
        final String sslIpAddress = configurations.ssl().getSslIpAddress();
        final String websocketIpAddress = configurations.websockets().getWebsocketIpAddress();
        final String secureWebsocketIpAddress = configurations.websockets().getSecureWebsocketIpAddress();
        final boolean sslEnabled = configurations.ssl().isSslEnabled();
        final boolean hybridMode = configurations.ssl().isHybridMode();
        final boolean hybridModeActivated = sslEnabled && hybridMode;

        if(hybridModeActivated) {
            log.info("Starting HiveMQ in Hybrid Mode.");
        } else if(!sslEnabled && hybridMode) {
            log.warn("Hybrid Mode could not be enabled because SSL was not activated. Did you forget to set 'ssl.enabled' to 'true'?");
        }

        if(!sslEnabled || hybridModeActivated) {
            bind(bootstrap, ipAddress);
        }

        if(sslEnabled) {
            bindSSL(bootstrap, sslIpAddress);
        }

        if(configurations.websockets().isEnabled()){
            bindWebsockets(bootstrap, websocketIpAddress);
        }

        if(configurations.websockets().isSecureWebsocketsEnabled()) {
            bindSecureWebsockets(bootstrap, secureWebsocketIpAddress);
        }

    }

    private void printPluginInformation() {

        final Set<PluginInformation> pluginsInformation = pluginInformationStore.getPluginsInformation();

        for (final PluginInformation pluginInformation : pluginsInformation) {
            log.info("Loaded Plugin {} - v{}", pluginInformation.getName(), pluginInformation.getVersion());
        }

    }

    /**
     * Uses the same bootstrap, and therefore the same pipeline factory, as the other listeners;
     * only the address and port differ.
     */
    private void bindWebsockets(final ServerBootstrap bootstrap, final String ipAddress) {
        final int websocketsPort = configurations.websockets().getWebsocketsPort();
        log.debug("Websockets are enabled");

        try {
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)) {
                log.info("Starting with Websockets support on all interfaces and port {}", websocketsPort);
            } else {
                log.info("Starting with Websockets support on address {} and port {}", ipAddress, websocketsPort);
            }

            // In Netty 3, bootstrap.bind completes synchronously and throws ChannelException on
            // failure, and any such failure is reported as the address being in use.
            final Channel bind = bootstrap.bind(new InetSocketAddress(ipAddress, websocketsPort));
            allChannels.add(bind);
        } catch (ChannelException ce) {

            final String message;
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)){
                message = "Could not bind to all interfaces and port " + websocketsPort + ", because it is already in use.";
            } else {
                message = "Could not bind to address " + ipAddress + " and port " + websocketsPort + ", because it is already in use.";
            }

            throw new AddressAlreadyInUseException(message);
        }
    }

    /**
     * Same bind-and-report sequence as bindWebsockets, on the secure websocket port.
     */
    private void bindSecureWebsockets(final ServerBootstrap bootstrap, final String ipAddress) {
        final int secureWebsocketsPort = configurations.websockets().getSecureWebsocketsPort();
        log.debug("Secure Websockets are enabled");

        try {
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)) {
                log.info("Starting with secure Websockets support on all interfaces and port {}", secureWebsocketsPort);
            } else {
                log.info("Starting with secure Websockets support on address {} and port {}", ipAddress, secureWebsocketsPort);
            }

            final Channel bind = bootstrap.bind(new InetSocketAddress(ipAddress, secureWebsocketsPort));
            allChannels.add(bind);
        } catch (ChannelException ce) {

            final String message;
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)){
                message = "Could not bind to all interfaces and port " + secureWebsocketsPort + ", because it is already in use.";
            } else {
                message = "Could not bind to address " + ipAddress + " and port " + secureWebsocketsPort + ", because it is already in use.";
            }
            throw new AddressAlreadyInUseException(message);
        }
    }

    /**
     * Binds the SSL port through the same shared pipeline factory as the plain listener.
     */
    private void bindSSL(final ServerBootstrap bootstrap, final String ipAddress) {
        final int sslPort = configurations.ssl().getSslPort();

        try {
            log.debug("SSL is enabled");

            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)) {
                log.info("Starting with SSL support on all interfaces and port {}", sslPort);
            } else {
                log.info("Starting with SSL support on address {} and port {}", ipAddress, sslPort);
            }

            final Channel bind = bootstrap.bind(new InetSocketAddress(ipAddress, sslPort));
            allChannels.add(bind);
        } catch (ChannelException ce) {

            final String message;
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)){
                message = "Could not bind to all interfaces and port " + sslPort + ", because it is already in use.";
            } else {
                message = "Could not bind to address " + ipAddress + " and port " + sslPort + ", because it is already in use.";
            }
            throw new AddressAlreadyInUseException(message);
        }
    }

    private void bind(final ServerBootstrap bootstrap, final String ipAddress) {
        final int port = configurations.global().getPort();

        try {
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)) {
                log.info("Starting on all interfaces and port {}", port);
            } else {
                log.info("Starting on address {} and port {}", ipAddress, port);
            }

            final Channel bind = bootstrap.bind(new InetSocketAddress(ipAddress, port));
            allChannels.add(bind);
        } catch (ChannelException ce) {

            final String message;
            if(ipAddress.equals(BIND_TO_ALL_INTERFACES)){
                message = "Could not bind to all interfaces and port " + port + ", because it is already in use.";
            } else {
                message = "Could not bind to address " + ipAddress + " and port " + port + ", because it is already in use.";
            }
            throw new AddressAlreadyInUseException(message);
        }
    }

    /**
     * Reached through stopAsync or directly from the shutdown hook. The steps run in this order
     * with no per-step error handling, so an exception in one skips all later ones: close the
     * cluster connection when enabled, run the two shutdown jobs, close the databases, call plugin
     * OnBrokerStop callbacks in registry order, and close the lifecycle manager last.
     */
    @Override
    protected void shutDown() throws Exception {

        log.info("Shutting down HiveMQ");

        log.debug("Closing cluster connections");
        // Checks the same flag that startClusterConnections checks before connecting.
        if(configurations.global().isClusterEnabled()) {
            clusterConnection.close();
        }

        log.debug("Runnning Shutdown Jobs");

        paygShutdownJob.run();
        connectionShutdownJob.run();
        dbCloseService.closeAllDBs();

        log.debug("Calling Plugin Shutdown Callbacks");
        final List<OnBrokerStop> callbacks = callbackRegistry.getCallbacks(OnBrokerStop.class);

        for (final OnBrokerStop callback : callbacks) {
            callback.onBrokerStop();
        }

        log.debug("Shutting down LifecycleManager");
        lifecycleManager.close();

        log.debug("Shutting down Plugin Manager");

    }

    /**
     * The hook calls shutDown directly instead of stopAsync, so it does not change the service
     * state. It is skipped when stopAsync has already shut the server down (embedded stop). Any
     * exception is only logged, and the JVM carries on exiting.
     */
    private void addShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state() != State.TERMINATED) {
                        shutDown();
                    }
                } catch (Exception e) {
                    log.error("Error while shutting down:", e);
                }
            }
        }));
    }

    /**
     * Returns the directory part of the code source location, trailing slash kept: a jar at
     * /opt/broker/bin/broker.jar gives /opt/broker/bin/, and a class folder /opt/broker/classes/
     * comes back unchanged.
     */
    private static File getPathOfRunningJar() {
        try {
            // Location of the jar or class folder that PathUtils was loaded from, URL-decoded so
            // escapes like %20 become characters; a '+' in the path stays a '+'.
            final String decode = URLDecoder.decode(PathUtils.class.getProtectionDomain().getCodeSource().getLocation()
                    .getPath().replace("+", "%2B"), "UTF-8");

            final String path = decode.substring(0, decode.lastIndexOf('/') + 1);
            return new File(path);
        } catch (UnsupportedEncodingException e) {
            // Every JVM is required to support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("UTF-8 encoding is not supported", e);
        }
    }
}
