/*
 * Holds back outgoing traffic on a bridge channel until the remote broker answers the CONNECT.
 * PUBLISH writes are kept in a queue while other writes pass through. An accepted CONNACK triggers
 * the retained state notification and the SUBSCRIBE for incoming patterns, and any refusal closes
 * the channel. After acceptance the handler removes itself, adds an idle-close pair of handlers
 * for lazy bridges, and writes out the held publishes.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.StartType;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.SucceededChannelFuture;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeConnackHandler extends SimpleChannelHandler {

    private static Logger log = LoggerFactory.getLogger(BridgeConnackHandler.class);
    private final Bridge bridgeConfig;
    private final Timer timer;
    /**
     * PUBLISH messages written while the CONNACK is pending; they are read once, after acceptance,
     * when they are flushed.
     */
    private  Queue<PUBLISH> queuedPublishes = new ConcurrentLinkedQueue<PUBLISH>();

    public BridgeConnackHandler(Bridge bridgeConfig, Timer timer) {
        this.bridgeConfig = bridgeConfig;
        this.timer = timer;
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Only PUBLISH is held back; CONNECT, SUBSCRIBE and any other message continue downstream
        // at once.
        if(e.getMessage() instanceof PUBLISH) {
            queuedPublishes.add((PUBLISH) e.getMessage());
        } else {
            super.writeRequested(ctx, e);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if(e.getMessage() instanceof CONNACK) {
            final CONNACK message = (CONNACK) e.getMessage();
            switch (message.getReturnCode()) {
                case ACCEPTED:
                    // This runs while the handler is still in the pipeline, so the notification
                    // PUBLISH passes through writeRequested and is queued, leaving with the other
                    // held publishes in the flush below; the SUBSCRIBE is not a PUBLISH and goes
                    // out directly.
                    sendNotificationToRemoteBroker(ctx);
                    subscribeToMappedTopics(ctx);
                    break;
                case REFUSED_UNACCEPTABLE_PROTOCOL_VERSION:
                    log.warn("The remote MQTT server the bridge connects to doesn't support the Bridge protocol. " +
                            "Retrying with standard MQTT. ");
                    // Each refusal closes the channel and returns early, so this handler stays in
                    // the pipeline and the queued publishes are not written on this channel.
                    ctx.getChannel().close();
                    return;
                case REFUSED_IDENTIFIER_REJECTED:
                    ctx.getChannel().close();
                    log.error("The remote server rejected the client identifer '{}' with MQTT return code 2 (Identifier Rejected)", bridgeConfig.getClientId());
                    return;
                case REFUSED_SERVER_UNAVAILABLE:
                    ctx.getChannel().close();
                    log.warn("The remote MQTT server is currently unavailable.");
                    return;
                case REFUSED_BAD_USERNAME_OR_PASSWORD:
                    ctx.getChannel().close();
                    log.error("Could not connect to remote MQTT server because the username or password was not correctly " +
                            "set (Error Code 4: Refused - Bad username or password");
                    return;
                case REFUSED_NOT_AUTHORIZED:
                    ctx.getChannel().close();
                    log.error("Could not connect to remote MQTT server. (Error Code 5: Refused - Not authorized");
                    return;
            }

            // Removal has to come before the flush below: once the handler is gone, writes no
            // longer reach writeRequested, and otherwise each queued PUBLISH would simply be
            // queued again instead of sent.
            ctx.getPipeline().remove(this);
            if(bridgeConfig.getStartType()  == StartType.LAZY){
                // For LAZY start, an IdleStateHandler is placed before the decoder with reader and
                // writer timeouts of 0, which disables them, and an all-idle timeout of
                // getIdleTimeout() seconds. The handler that reacts to it follows; with the
                // default of 60, the channel closes after 60 seconds without reads or writes.
                e.getChannel().getPipeline().addBefore("bridge_mqtt_decoder", "lazy_timerHandler", new IdleStateHandler(timer,0,0,bridgeConfig.getIdleTimeout()));
                e.getChannel().getPipeline().addBefore("bridge_mqtt_decoder", "lazy_idleHandler", new IdleStateAwareChannelHandler() {
                    @Override
                    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
                        // Only ALL_IDLE closes the channel; any other idle state is passed on
                        // unchanged.
                        if(e.getState() == IdleState.ALL_IDLE) {
                            if(ctx.getChannel() != null) {
                                ctx.getChannel().close();
                            }
                        } else {
                            super.channelIdle(ctx, e);
                        }
                    }
                });
            }

            // These writes start at the pipeline tail, and since this handler has just been
            // removed they go straight downstream in queue order.
            for (PUBLISH queuedPublish : queuedPublishes) {
                sendPublish(ctx, queuedPublish);
            }
        } else {
            // Anything other than CONNACK is passed upstream untouched.
            super.messageReceived(ctx, e);
        }
    }

    /**
     * SUBSCRIBE is sent on every connect, whatever the session mode. IN and BOTH patterns get the remote prefix
     * prepended, e.g. "remote/" + "sensors/#" gives "remote/sensors/#".
     */
    private void subscribeToMappedTopics(ChannelHandlerContext ctx) {
        if(bridgeConfig.getTopicPatterns() != null) {
            List<Topic> topics = new ArrayList<Topic>();
            List<TopicPattern> topicPatterns = bridgeConfig.getTopicPatterns();
            if (topicPatterns != null) {
                for (TopicPattern topicPattern : topicPatterns) {
                    if (topicPattern.getType() == TopicPattern.Type.IN || topicPattern.getType() == TopicPattern.Type.BOTH) {

                        String subscribeString = topicPattern.getRemotePrefix() + topicPattern.getPattern();
                        final Topic topic = new Topic(subscribeString, topicPattern.getQoS());
                        topics.add(topic);
                    }
                }
            }

            if(!topics.isEmpty()) {
                // The SUBACK handler gets the same topic list and is inserted before the
                // publish-received handler, before the SUBSCRIBE is written, so it is in place
                // when the answer arrives.
                ctx.getPipeline().addBefore("bridge_publishReceivedhandler", "bridge_SubackHandler", new BridgeSubackHandler(topics));
                SUBSCRIBE subscribe = new SUBSCRIBE();
                // This is the QoS of the SUBSCRIBE packet itself, 1 as MQTT 3.1 requires; each
                // topic carries its own QoS taken from its pattern.
                subscribe.setQoS(QoS.AT_LEAST_ONCE);
                subscribe.setMessageId(1);
                subscribe.setTopics(topics);

                log.debug("Sending SUBSCRIBE to bridged broker {}", bridgeConfig.getConnectionName());
                sendSubscribe(ctx, subscribe);
            }
        } else {
            log.debug("No additional subscribe was sent to bridged broker {}", bridgeConfig.getConnectionName());
        }
    }

    /**
     * With notifications on, sends a retained "1" to the notification topic, the counterpart of
     * the retained "0" will set in BridgeConnectionHandler, so the topic reads 1 while connected
     * and 0 after an unexpected drop. For example, the default topic with client id bridge1
     * becomes $SYS/broker/connection/bridge1/state. With notifications off, an already-succeeded
     * future is returned, so the caller always gets a future.
     */
    private ChannelFuture sendNotificationToRemoteBroker(ChannelHandlerContext ctx) {
        if(bridgeConfig.isNotificationsEnabled()) {
            PUBLISH publish = new PUBLISH();
            publish.setMessageId(1);
            publish.setPayload("1".getBytes());
            publish.setTopic(bridgeConfig.getNotification().getTopic().replace("#{clientId}", bridgeConfig.getClientId()));
            publish.setQoS(bridgeConfig.getNotification().getQoS());
            publish.setRetain(true);
            return sendPublish(ctx, publish);
        }
        return new SucceededChannelFuture(ctx.getChannel());
    }

    private ChannelFuture sendPublish(ChannelHandlerContext ctx, PUBLISH publish) {
        return Channels.write(ctx.getChannel(), publish);

    }

    private ChannelFuture sendSubscribe(ChannelHandlerContext ctx, SUBSCRIBE subscribe) {
        return Channels.write(ctx.getChannel(), subscribe);
    }
}
