/*
 * Runs an in-VM Netty server on a generated local address and connects clients to it, so pipeline
 * handlers can be tested with message objects instead of encoded bytes. The constructor wraps the
 * caller's pipeline factory and appends a recorder to each server pipeline. The recorder queues
 * each accepted server channel and each message that reaches the pipeline's end. connect pairs a
 * new client channel with the next accepted server channel, and tests write on either side and
 * read replies with two-second waits. await polls a condition, and fake builds interface proxies
 * that log their calls as strings.
 */
package com.fenletor.hivemq.handler;

import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.DefaultLocalServerChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: an in-VM server whose pipelines come from the given factory, and clients that exchange
 * message objects with it (no codec). Messages reaching the end of a server pipeline land in
 * {@link #upstream}.
 */
public class LocalBroker {

    /**
     * Shared by all connections. A message lands here only if every handler before the recorder
     * passed it upstream, so an empty poll means an earlier handler dropped or kept it.
     */
    public final BlockingQueue<Object> upstream = new LinkedBlockingQueue<Object>();
    /**
     * Filled from channelConnected on the server side and drained one channel per connect call.
     * When connections are made one after another, the channel polled belongs to the client just
     * connected.
     */
    private final BlockingQueue<Channel> accepted = new LinkedBlockingQueue<Channel>();
    private final ServerBootstrap server = new ServerBootstrap(new DefaultLocalServerChannelFactory());
    private final ClientBootstrap client = new ClientBootstrap(new DefaultLocalClientChannelFactory());
    private final SocketAddress address;

    public LocalBroker(final ChannelPipelineFactory serverPipeline) {
        server.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                final ChannelPipeline pipeline = serverPipeline.getPipeline();
                // Appended after the caller's handlers, so it sees only what they forward. A fresh
                // pipeline and recorder are built for each accepted connection.
                pipeline.addLast("recorder", new SimpleChannelUpstreamHandler() {
                    @Override
                    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
                        accepted.add(ctx.getChannel());
                    }

                    @Override
                    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
                        upstream.add(e.getMessage());
                    }
                });
                return pipeline;
            }
        });
        // LocalAddress.EPHEMERAL asks the local transport for a generated address, so brokers from
        // different tests do not clash. The bound address is kept for connect.
        address = server.bind(new LocalAddress(LocalAddress.EPHEMERAL)).getLocalAddress();
    }

    public Client connect() throws InterruptedException {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        // The client bootstrap holds a single pipeline factory, so each call replaces it before
        // connecting. The new pipeline closes over this call's own received queue, which keeps
        // replies to different clients apart.
        client.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new SimpleChannelUpstreamHandler() {
                    @Override
                    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
                        received.add(e.getMessage());
                    }
                });
            }
        });
        // awaitUninterruptibly blocks until the connect attempt completes. The server channel is
        // then taken from accepted, and is null if none arrived within two seconds.
        final Channel channel = client.connect(address).awaitUninterruptibly().getChannel();
        return new Client(channel, accepted.poll(2, TimeUnit.SECONDS), received);
    }

    /**
     * Releases the resources of both channel factories. Each broker builds its own factories, so
     * every broker must be shut down.
     */
    public void shutdown() {
        client.releaseExternalResources();
        server.releaseExternalResources();
    }

    public static class Client {
        public final Channel channel;
        public final Channel serverChannel;
        public final BlockingQueue<Object> received;

        Client(final Channel channel, final Channel serverChannel, final BlockingQueue<Object> received) {
            this.channel = channel;
            this.serverChannel = serverChannel;
            this.received = received;
        }

        /**
         * Returns the next message the server sent to this client, or null after two seconds
         * without one.
         */
        public Object next() throws InterruptedException {
            return received.poll(2, TimeUnit.SECONDS);
        }
    }

    /**
     * Checks the condition up to 200 times with 10 ms sleeps, about two seconds, and stops early
     * once it holds. The final assertTrue checks it again, so a condition that never holds fails
     * the test.
     */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A stand-in for an interface: every call is recorded as "method arg1 arg2 ..." and answered from
     * answers by method name, else with false, 0 or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fake(final Class<T> type, final List<String> calls, final Map<String, Object> answers) {
        // The call string is the method name followed by each argument's toString, so
        // setPersistent("c1", true) is logged as "setPersistent c1 true". A null args array, as
        // for methods without parameters, adds nothing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg);
            }
            calls.add(call.toString());
            // Answers are matched by method name only, so overloads share one answer, and the
            // stored value must suit each overload's return type.
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            final Class<?> r = method.getReturnType();
            // Unanswered calls return false, 0 or 0L for boolean, int and long, and null for every
            // other return type.
            return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }
}
