package com.fenletor.hivemq.handler.protocol.qos;

import com.fenletor.hivemq.communication.bridge.handler.BridgeConfig;
import com.fenletor.hivemq.handler.ClientIdentifierStorage;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;
import com.fenletor.hivemq.spi.bridge.Bridge;
import com.fenletor.hivemq.spi.message.MessageWithID;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sending side of QoS 1 and 2: every outgoing QoS 1/2 PUBLISH is kept in the outgoing message
 * flow until the receiver confirms it. PUBACK and PUBCOMP end a flow; PUBREC replaces the PUBLISH
 * by a PUBREL, which is sent. All messages are passed on upstream.
 */
public class QoSSenderHandler extends SimpleChannelHandler {

    private static final Logger log = LoggerFactory.getLogger(QoSSenderHandler.class);

    private final OutgoingMessageFlowPersistence outgoingFlow;

    @Inject
    QoSSenderHandler(final OutgoingMessageFlowPersistence outgoingFlow) {
        this.outgoingFlow = outgoingFlow;
    }

    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final String client = clientKey(ctx.getChannel());
        if (client != null && e.getMessage() instanceof PUBLISH && ((PUBLISH) e.getMessage()).getQoS() != QoS.AT_MOST_ONCE) {
            final int messageId = ((PUBLISH) e.getMessage()).getMessageId();
            outgoingFlow.addOrReplace(client, messageId, (PUBLISH) e.getMessage());
            // A write that fails is handled by its writer (the dispatcher queues it), so it is not in flight.
            e.getFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(final ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        outgoingFlow.remove(client, messageId);
                    }
                }
            });
        }
        super.writeRequested(ctx, e);
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final Object message = e.getMessage();
        if (message instanceof PUBACK || message instanceof PUBREC || message instanceof PUBCOMP) {
            final String client = clientKey(ctx.getChannel());
            final int messageId = ((MessageWithID) message).getMessageId();
            if (message instanceof PUBREC) {
                final PUBREL pubrel = new PUBREL();
                pubrel.setMessageId(messageId);
                if (client != null) {
                    outgoingFlow.addOrReplace(client, messageId, pubrel);
                }
                Channels.write(ctx.getChannel(), pubrel);
            } else if (client != null) {
                outgoingFlow.remove(client, messageId);
            }
            log.trace("Client {} sent {} for message id {}", client, message.getClass().getSimpleName(), messageId);
        }
        super.messageReceived(ctx, e);
    }

    /**
     * The key the message flows of a channel are stored under: the client identifier on broker
     * channels, and for the channel of a bridge to another broker (which has no client identifier)
     * "bridge:" and the bridge's client id. Null before either is known.
     */
    public static String clientKey(final Channel channel) {
        final String clientId = ClientIdentifierStorage.clientIdentifier.get(channel);
        if (clientId != null) {
            return clientId;
        }
        final Bridge bridge = BridgeConfig.channelBridgeConfig.get(channel);
        return bridge != null ? "bridge:" + bridge.getClientId() : null;
    }
}
