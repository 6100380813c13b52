/*
 * Runs a Netty HTTP server for REST resources. start binds a server channel whose parent handler
 * is the resource handler. Each connection's pipeline decodes requests, aggregates chunks up to 1
 * MiB, encodes responses and hands each full request to the RequestRouter. addResources sends each
 * new resource class up the server channel's pipeline as an event. All public methods synchronize
 * on the instance, which guards the shared server channel, channel factory and resource set.
 */
package com.fenletor.hivemq.rest;

import com.fenletor.hivemq.rest.events.ResourceAddedEvent;
import com.fenletor.hivemq.rest.exceptions.ExceptionResponseHandler;
import com.fenletor.hivemq.rest.handler.ChannelConnectHandler;
import com.fenletor.hivemq.rest.ioc.annotations.REST;
import com.fenletor.hivemq.rest.response.HttpResponseHandler;
import com.fenletor.hivemq.rest.routing.RequestRouter;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP server for the JAX-RS resources of plugins.
 * <p>
 * Resources are registered by {@link ResourceAddedEvent}s sent through the pipeline of the server channel
 * to the {@link ResourceChangedHandler}, so the server has to be started before resources are added.
 * There is only one server: a second start while it runs keeps the running listener, and the resources
 * of the second caller are added to it. Routes stay registered when the server stops.
 */
public class NettyRESTServer {

    private static final Logger log = LoggerFactory.getLogger(NettyRESTServer.class);

    /**
     * Limit in bytes (1024 * 1024 = 1,048,576) that HttpChunkAggregator allows for one aggregated
     * request.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

    /**
     * The server channel is added to this group after binding, so stop closes every channel in it
     * with one call.
     */
    private final ChannelGroup channels;
    private final ChannelConnectHandler channelConnectHandler;
    private final HttpResponseHandler httpResponseHandler;
    private final ExceptionResponseHandler exceptionResponseHandler;
    private final ResourceChangedHandler resourceChangedHandler;
    private final RequestRouter requestRouter;

    /**
     * Resource classes already announced, so each class is sent to the resource handler at most
     * once.
     */
    private final Set<Class<?>> resources = new HashSet<>();
    private ChannelFactory channelFactory;
    /**
     * Set by each successful bind and never reset to null, so after stop it still refers to the
     * closed channel.
     */
    private Channel serverChannel;

    @Inject
    NettyRESTServer(@REST final ChannelGroup channels,
                    final ChannelConnectHandler channelConnectHandler,
                    final HttpResponseHandler httpResponseHandler,
                    final ExceptionResponseHandler exceptionResponseHandler,
                    final ResourceChangedHandler resourceChangedHandler,
                    final RequestRouter requestRouter) {
        this.channels = channels;
        this.channelConnectHandler = channelConnectHandler;
        this.httpResponseHandler = httpResponseHandler;
        this.exceptionResponseHandler = exceptionResponseHandler;
        this.resourceChangedHandler = resourceChangedHandler;
        this.requestRouter = requestRouter;
    }

    public synchronized void start(final String bindAddress, final int port) throws Exception {
        // Checks the bound state rather than null, so a start after stop binds again even though
        // serverChannel is still set.
        if (isRunning()) {
            log.warn("The REST Server already runs on {}, it is not started again on {}:{}",
                    serverChannel.getLocalAddress(), bindAddress, port);
            return;
        }
        // Two cached pools, the boss threads accepting connections and the worker threads doing
        // I/O; releaseExternalResources shuts both down.
        channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        final ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        // The parent handler sits in the server channel's own pipeline, which is where
        // addResources fires its events.
        bootstrap.setParentHandler(resourceChangedHandler);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                // Order matters: inbound data passes the connect handler, then the decoder and
                // aggregator, and then the response handler, dispatcher and exception handler,
                // while outbound responses go back through the encoder. The decoder and aggregator
                // are created per connection because they hold per-connection state; the other
                // handlers are shared instances.
                return Channels.pipeline(channelConnectHandler,
                        new HttpRequestDecoder(),
                        new HttpChunkAggregator(MAX_CONTENT_LENGTH),
                        new HttpResponseEncoder(),
                        httpResponseHandler,
                        new RequestDispatchHandler(),
                        exceptionResponseHandler);
            }
        });
        try {
            serverChannel = bootstrap.bind(new InetSocketAddress(bindAddress, port));
        } catch (final ChannelException e) {
            // A failed bind releases the thread pools before rethrowing, so a failed start leaves
            // no I/O threads running.
            channelFactory.releaseExternalResources();
            throw e;
        }
        channels.add(serverChannel);
        log.info("Started REST Server on {}", serverChannel.getLocalAddress());
    }

    /**
     * Registers the resource classes which were not registered yet.
     */
    public synchronized void addResources(final Class<?>... resourceClasses) {
        for (final Class<?> resourceClass : resourceClasses) {
            // Set.add returns false for a class that is already registered, so a duplicate fires
            // nothing.
            if (resources.add(resourceClass)) {
                // Fired on the calling thread through the server channel's pipeline to the parent
                // handler set in start.
                Channels.fireMessageReceived(serverChannel, new ResourceAddedEvent(resourceClass));
            }
        }
    }

    public synchronized void stop() {
        // Waits until every channel in the group has closed before the thread pools are released.
        channels.close().awaitUninterruptibly();
        // Null when the server was never started or is already stopped, so a second stop skips the
        // release.
        if (channelFactory != null) {
            channelFactory.releaseExternalResources();
            channelFactory = null;
        }
        log.info("Stopped REST Server");
    }

    public synchronized boolean isRunning() {
        // True only between a successful bind and the closing of that channel.
        return serverChannel != null && serverChannel.isBound();
    }

    /**
     * Hands each aggregated HTTP request (path without query, method, body) to the {@link RequestRouter}.
     */
    private class RequestDispatchHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
            // Only complete HttpRequest messages are dispatched; any other message moves on to the
            // next handler.
            if (e.getMessage() instanceof HttpRequest) {
                final HttpRequest request = (HttpRequest) e.getMessage();
                final ChannelBuffer content = request.getContent();
                // Copies the readable bytes into an array, so an empty body becomes an array of
                // length zero.
                final byte[] body = new byte[content.readableBytes()];
                content.readBytes(body);
                // getPath drops the query string, so /clients?limit=5 is routed as /clients.
                requestRouter.route(ctx.getChannel(), new QueryStringDecoder(request.getUri()).getPath(),
                        request.getMethod().getName(), body);
            } else {
                super.messageReceived(ctx, e);
            }
        }
    }
}
