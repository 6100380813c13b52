/*
 * Receives PUBLISH messages from the remote broker on a bridge channel and hands them to the local
 * broker. Each message is matched against the IN and BOTH topic patterns of the Bridge that
 * BridgeConnectionHandler stored in the channel local. Every match yields a copy whose topic
 * prefix and QoS come from that pattern. The copies are passed to InternalBridgeReceiver with
 * client data naming the bridge connection.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.communication.bridge.InternalBridgeReceiver;
import com.fenletor.hivemq.security.ClientToken;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.bridge.TopicPattern;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.topic.TopicMatcher;
import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import com.fenletor.hivemq.util.BridgePrefixUtil;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that accepts a received PUBLISH message from the bridged broker and remaps/reroutes it to the correct Topic
 * on the local broker.
 */
public class BridgePublishReceivedHandler extends SimpleChannelUpstreamHandler implements BridgeConfig {

    private static Logger log = LoggerFactory.getLogger(BridgePublishReceivedHandler.class);
    private final TopicMatcher topicMatcher;
    private final InternalBridgeReceiver internalBridgeReceiver;

    @Inject
    public BridgePublishReceivedHandler(TopicMatcher topicMatcher, InternalBridgeReceiver internalBridgeReceiver) {
        this.topicMatcher = topicMatcher;
        this.internalBridgeReceiver = internalBridgeReceiver;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if(e.getMessage() instanceof PUBLISH) {
            Bridge bridge = getBridge(ctx);

            // A message that matches several patterns is delivered once per match, and a message
            // that matches none produces no local delivery.
            List<PUBLISH> publishes = remapPublish((PUBLISH) e.getMessage(), bridge);
            for (PUBLISH publish : publishes) {
                publish.setRetain(false);
                publish.setDuplicateDelivery(false);
                republish(ctx, publish);
            }
        }
        // The original event is forwarded upstream whether or not it was a PUBLISH and whether or
        // not it matched anything.
        super.messageReceived(ctx, e);

    }

    /**
     * Every IN and BOTH pattern is tried with its remote prefix. Each match gets its own copy, so
     * changing its topic and QoS leaves the original and the other copies untouched.
     */
    private List<PUBLISH> remapPublish(PUBLISH message, Bridge bridge) {
        List<PUBLISH> publishes = new ArrayList<PUBLISH>();
        for (TopicPattern topicPattern : bridge.getTopicPatterns()) {
            try {
                if(topicPattern.getType() != TopicPattern.Type.OUT && topicMatcher.matches(topicPattern.getRemotePrefix() + topicPattern.getPattern(), message.getTopic())) {
                    PUBLISH copy = PUBLISH.copy(message);
                    copy.setTopic(BridgePrefixUtil.replacePrefix(copy.getTopic(), topicPattern.getRemotePrefix(), topicPattern.getLocalPrefix()));
                    copy.setQoS(topicPattern.getQoS());
                    publishes.add(copy);
                }
            } catch (InvalidTopicException e) {
                // An InvalidTopicException affects only the current pattern, and the loop goes on
                // with the remaining ones.
                log.error("A bridge topic subscription was invalid and this error was found by remapping instead of in the validation phase. " +
                        "Please report a bug at bugreports@broker.example");
            }
        }
        return publishes;
    }

    @VisibleForTesting
    Bridge getBridge(ChannelHandlerContext ctx) {
        // Reads the Bridge that BridgeConnectionHandler.channelConnected stored for this channel.
        return channelBridgeConfig.get(ctx.getChannel());
    }

    @VisibleForTesting
    void republish(ChannelHandlerContext ctx, PUBLISH publish) {
        Bridge bridge = channelBridgeConfig.get(ctx.getChannel());

        // The publish is attributed to the bridge's connection name; the other constructor
        // arguments are fixed values.
        ClientData clientData = new ClientToken(bridge.getConnectionName(), null, null, null, true);

        internalBridgeReceiver.receivePublish(publish, clientData);
    }
}
