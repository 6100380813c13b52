/*
 * Opens an outbound TCP connection to a bridge target with Netty and writes MQTT SUBSCRIBE and
 * PUBLISH messages over it. connect builds a new bootstrap and pipeline for each attempt and waits
 * up to 30 seconds for the connection. On failure it calls the optional ConnectionFailedEvent; on
 * success it registers a close listener that calls the optional DisconnectedEvent. The channel and
 * bootstrap fields are shared by all methods: publish and subscribe write to the channel that
 * connect set, and disconnect closes it and releases the bootstrap's thread pools.
 */
package com.fenletor.hivemq.communication.bridge.client;

import com.fenletor.hivemq.communication.bridge.events.ConnectionFailedEvent;
import com.fenletor.hivemq.communication.bridge.events.DisconnectedEvent;
import com.fenletor.hivemq.communication.bridge.handler.MessageIdGenerator;
import com.fenletor.hivemq.communication.bridge.ioc.factories.BridgeClientPipelineFactoryFactory;
import com.fenletor.hivemq.spi.bridge.Address;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.google.inject.assistedinject.Assisted;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeClient implements MessageIdGenerator {
    private static Logger log = LoggerFactory.getLogger(BridgeClient.class);
    private final BridgeClientPipelineFactoryFactory pipelineFactory;
    private final Bridge bridge;

    private ClientBootstrap bootstrap;
    private Channel channel;
    /**
     * Read only when the channel closes, so this may be set before or after connect.
     */
    private DisconnectedEvent disconnectedEvent;
    /**
     * Read right after the connect attempt, so it must be set before connect for a failure to be
     * reported.
     */
    private ConnectionFailedEvent connectionFailedEvent;


    @Inject
    public BridgeClient(BridgeClientPipelineFactoryFactory pipelineFactory, @Assisted Bridge bridge) {

        this.pipelineFactory = pipelineFactory;
        this.bridge = bridge;

    }

    public void setDisconnectEvent(DisconnectedEvent disconnectEvent) {
        this.disconnectedEvent = disconnectEvent;
    }

    public void setConnectionFailedEvent(ConnectionFailedEvent connectionFailedEvent) {
        this.connectionFailedEvent = connectionFailedEvent;
    }

    public void connect(Address address) {

        // The channel field stays set after a failed attempt, so only an open channel blocks a new
        // connect.
        if (channel != null && channel.isOpen()) {
            log.warn("Bridge {} is already connected",bridge.getConnectionName());
        } else {

            // Each attempt gets a fresh bootstrap with its own boss and worker pools, which
            // disconnect later releases.
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors
                    .newCachedThreadPool()));

            // The local variable shadows the field; the factory is built per address so TLS
            // settings follow this target.
            BridgeClientPipelineFactory pipelineFactory = this.pipelineFactory.create(bridge,address);

            bootstrap.setPipelineFactory(pipelineFactory);
            bootstrap.setOption("child.tcpNoDelay", true);
            bootstrap.setOption("child.keepAlive", true);


            ChannelFuture connect = bootstrap.connect(new InetSocketAddress(address.getHost(), address.getPort()));
            // Assigned before waiting, so the field holds the channel even when the attempt times
            // out or fails.
            channel = connect.getChannel();
            // Both a 30 second timeout and a completed but failed future count as failure; thread
            // interrupts do not end the wait early.
            if (!connect.awaitUninterruptibly(30, TimeUnit.SECONDS) || !connect.isSuccess()) {

                if (connectionFailedEvent != null) {
                    connectionFailedEvent.connectionFailed(address);
                }
            } else {
                // Fires once the channel closes for any reason, including a call to disconnect.
                channel.getCloseFuture().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (disconnectedEvent != null) {
                            disconnectedEvent.disconnected();
                        }
                    }
                });
                log.info("Connected to bridge '{}' with target {}:{}", bridge.getConnectionName(), address.getHost(), address.getPort());
            }
        }

    }

    public void subscribe(SUBSCRIBE subscribe) {
        channel.write(subscribe);
    }

    public void publish(PUBLISH publish) {
        // Without a connected channel the message is dropped with a warning, not queued.
        if (channel != null && channel.isConnected()) {
            // Only QoS 1 and 2 messages carry a message id; the id comes from a generator looked
            // up by this channel.
            if (publish.getQoS().getQosNumber() > 0) {
                publish.setMessageId(generator.get(channel).nextID());
            }

            channel.write(publish);
        } else {
            log.warn("Tried to publish before a connection was established.");
        }
    }

    /**
     * Each step is skipped when connect has not set its field yet.
     */
    public void disconnect() {
        if (channel != null) {
            channel.close();
        }
        if (bootstrap != null) {
            bootstrap.releaseExternalResources();
        }
    }

    public Bridge getConfig() {
        return bridge;
    }

}
