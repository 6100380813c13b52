/*
 * Wires the Netty 3 server side: the server, its pipeline factory and the server-side MQTT
 * decoder, plus providers for the channel group, the NIO channel factory, the timer, the ordered
 * executor and the throttling handlers. Most providers are singletons that read their numbers from
 * Configurations. The one timer built here drives both the traffic shaping and the SSL handshake
 * timeout. Only the SslHandler provider is unscoped, so each connection that asks for one gets a
 * new handler and engine.
 */
package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.HiveMQChannelPipeline;
import com.fenletor.hivemq.HiveMQServer;
import com.fenletor.hivemq.callback.CallbackExecutor;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.SSL;
import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.server.ServerMessageDecoder;
import com.fenletor.hivemq.handler.ssl.SSLServerContext;
import com.fenletor.hivemq.handler.throttling.ConnectionLimitUpstreamHandler;
import com.fenletor.hivemq.ioc.annotations.ExecutionHandler;
import com.fenletor.hivemq.ioc.annotations.Server;
import com.fenletor.hivemq.jobs.StartStatisticsPublishing;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.traffic.GlobalTrafficShapingHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * The network side of the broker: channels, pipeline, timer, executors, throttling and SSL, and
 * the server itself. Used by the standalone and the embedded broker.
 */
public class HiveMQModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(HiveMQServer.class).in(Singleton.class);
        bind(ChannelPipelineFactory.class).to(HiveMQChannelPipeline.class);
        // The @Server qualifier selects the server decoder; an AbstractMessageDecoder injected
        // without it gets no binding from this module.
        bind(AbstractMessageDecoder.class).annotatedWith(Server.class).to(ServerMessageDecoder.class);
        bind(CallbackExecutor.class).in(Singleton.class);
        // Eager, so statistics publishing is set up as soon as the injector is created.
        bind(StartStatisticsPublishing.class).asEagerSingleton();
    }

    @Provides
    @Singleton
    ChannelGroup provideChannelGroup() {
        // One group for all channels; the name only labels it.
        return new DefaultChannelGroup("all-channels");
    }

    @Provides
    @Singleton
    ChannelFactory provideChannelFactory() {
        // The first pool supplies the boss threads that accept connections, the second the I/O
        // worker threads; cached pools create threads as they are needed.
        return new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    }

    @Provides
    @Singleton
    Timer provideTimer(final Configurations configurations) {
        // Tick duration in milliseconds and wheel size come from the internal settings.
        return new HashedWheelTimer(configurations.internal().getTimerTickWheelDuration(), TimeUnit.MILLISECONDS,
                configurations.internal().getTimerTicksPerWheel());
    }

    @Provides
    @Singleton
    @ExecutionHandler
    ExecutorService provideExecutionHandlerExecutor(final Configurations configurations) {
        // Runs the events of each channel in order. Once a channel's queued events, or those of
        // all channels together, pass the two memory limits in bytes, the thread adding more
        // events is blocked.
        return new OrderedMemoryAwareThreadPoolExecutor(configurations.internal().getExecutorServiceThreads(),
                configurations.internal().getExecutorServiceMaxChannelMemory(), configurations.internal().getExecutorServiceMaxMemory());
    }

    /**
     * The configured limits are in kb/s, the handler's in bytes/s; 0 means no limit.
     */
    @Provides
    @Singleton
    GlobalTrafficShapingHandler provideGlobalTrafficShapingHandler(final Timer timer, final Configurations configurations) {
        // Outgoing is the write limit and ingoing the read limit, in that order. For example, 512
        // kb/s becomes 524288 bytes/s, and 0 stays 0.
        return new GlobalTrafficShapingHandler(timer, configurations.throttling().getOutgoingLimitKb() * 1024,
                configurations.throttling().getIngoingLimitKb() * 1024);
    }

    @Provides
    @Singleton
    ConnectionLimitUpstreamHandler provideConnectionLimitUpstreamHandler(final Configurations configurations) {
        return new ConnectionLimitUpstreamHandler(configurations.throttling().getMaxConnections());
    }

    /**
     * A new handler for every SSL connection, with the configured client authentication mode and
     * handshake timeout (milliseconds, 0 for none).
     */
    @Provides
    SslHandler provideSslHandler(final SSLServerContext sslServerContext, final Configurations configurations, final Timer timer) {
        final SSLEngine sslEngine;
        try {
            // Any failure while creating the context or the engine is rethrown unchecked, so Guice
            // reports it as a provisioning error of the connection that asked for the handler.
            sslEngine = sslServerContext.create().createSSLEngine();
        } catch (final Exception e) {
            throw new IllegalStateException("Could not create the SSL engine", e);
        }
        // Server mode: this side waits for the client's hello.
        sslEngine.setUseClientMode(false);
        final String clientAuthenticationMode = configurations.ssl().getSslClientAuthenticationMode();
        // The constant is compared first, so a null mode matches no branch. A mode that matches
        // neither constant leaves the engine without client authentication. Need makes the
        // handshake fail without a certificate; want asks for one but continues without it.
        if (SSL.SSL_CLIENT_AUTH_REQUIRED.equals(clientAuthenticationMode)) {
            sslEngine.setNeedClientAuth(true);
        } else if (SSL.SSL_CLIENT_AUTH_OPTIONAL.equals(clientAuthenticationMode)) {
            sslEngine.setWantClientAuth(true);
        }
        // With startTls false the first bytes exchanged are already TLS. The shared timer fails
        // handshakes that take longer than the timeout.
        return new SslHandler(sslEngine, SslHandler.getDefaultBufferPool(), false, timer,
                configurations.ssl().getSslHandshakeTimeout());
    }
}
