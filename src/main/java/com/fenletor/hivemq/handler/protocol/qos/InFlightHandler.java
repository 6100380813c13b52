package com.fenletor.hivemq.handler.protocol.qos;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;
import com.fenletor.hivemq.spi.message.MessageWithID;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per channel, below the {@link QoSSenderHandler}. Keeps at most messages.maxInflight QoS 1/2
 * messages of a client in flight (0: no maximum): a PUBLISH beyond that is queued for the client
 * (at most messages.maxQueued, 0: no maximum) and sent when a PUBACK or PUBCOMP frees a place.
 * A message still unconfirmed after global.retryInterval seconds is sent again, a PUBLISH with DUP set.
 */
public class InFlightHandler extends SimpleChannelHandler {

    private static final Logger log = LoggerFactory.getLogger(InFlightHandler.class);

    private final OutgoingMessageFlowPersistence outgoingFlow;
    private final ClientSessionPersistence clientSessionPersistence;
    private final ClientSessionQueuedMessagesPersistence queuedMessages;
    private final Timer timer;
    private final int maxInflight;
    private final int maxQueued;
    private final int retryInterval;

    @Inject
    InFlightHandler(final OutgoingMessageFlowPersistence outgoingFlow,
                    final ClientSessionPersistence clientSessionPersistence,
                    final ClientSessionQueuedMessagesPersistence queuedMessages,
                    final Timer timer,
                    final Configurations configurations) {
        this(outgoingFlow, clientSessionPersistence, queuedMessages, timer, configurations.global().getMaxInflightMessages(),
                configurations.global().getMaxQueuedMessages(), configurations.global().getRetryInterval());
    }

    @VisibleForTesting
    InFlightHandler(final OutgoingMessageFlowPersistence outgoingFlow,
                    final ClientSessionPersistence clientSessionPersistence,
                    final ClientSessionQueuedMessagesPersistence queuedMessages,
                    final Timer timer, final int maxInflight, final int maxQueued, final int retryInterval) {
        this.outgoingFlow = outgoingFlow;
        this.clientSessionPersistence = clientSessionPersistence;
        this.queuedMessages = queuedMessages;
        this.timer = timer;
        this.maxInflight = maxInflight;
        this.maxQueued = maxQueued;
        this.retryInterval = retryInterval;
    }

    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final String client = QoSSenderHandler.clientKey(ctx.getChannel());
        if (client == null || !(e.getMessage() instanceof PUBLISH) || ((PUBLISH) e.getMessage()).getQoS() == QoS.AT_MOST_ONCE) {
            super.writeRequested(ctx, e);
            return;
        }
        final PUBLISH publish = (PUBLISH) e.getMessage();
        synchronized (this) {
            // The sender has already added this message to the flow. Queued messages go first, to keep the order.
            if (maxInflight > 0 && (outgoingFlow.size(client) > maxInflight || clientSessionPersistence.publishQueueSize(client) > 0)) {
                outgoingFlow.remove(client, publish.getMessageId());
                queue(client, publish);
                e.getFuture().setSuccess();
                sendQueued(ctx, client);
                return;
            }
        }
        super.writeRequested(ctx, e);
        scheduleRetry(ctx, client, publish.getMessageId());
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        if (e.getMessage() instanceof PUBACK || e.getMessage() instanceof PUBCOMP) {
            synchronized (this) {
                // The sender, next upstream, ends the flow; then the freed place goes to a queued message.
                super.messageReceived(ctx, e);
                final String client = QoSSenderHandler.clientKey(ctx.getChannel());
                if (client != null) {
                    sendQueued(ctx, client);
                }
            }
            return;
        }
        super.messageReceived(ctx, e);
    }

    /**
     * Called once the CONNACK of a resumed session is written: sends again what the client has not
     * confirmed (PUBLISH with DUP set, PUBREL as is), then the queued messages that fit in flight.
     */
    public void sendPendingMessages(final Channel channel, final String clientId) {
        final ChannelHandlerContext ctx = channel.getPipeline().getContext(this);
        synchronized (this) {
            for (MessageWithID message : outgoingFlow.drain(clientId)) {
                send(ctx, clientId, duplicate(message));
            }
            sendQueued(ctx, clientId);
        }
    }

    private void queue(final String client, final PUBLISH publish) {
        if (maxQueued > 0 && clientSessionPersistence.publishQueueSize(client) >= maxQueued) {
            log.debug("Queue of client {} is full, message for topic {} discarded", client, publish.getTopic());
            return;
        }
        clientSessionPersistence.queuePublish(client, publish, System.currentTimeMillis());
    }

    /**
     * The caller holds the lock. Queued messages get a fresh message id when they are sent.
     */
    private void sendQueued(final ChannelHandlerContext ctx, final String client) {
        while (maxInflight == 0 || outgoingFlow.size(client) < maxInflight) {
            final PUBLISH publish = queuedMessages.poll(client);
            if (publish == null) {
                return;
            }
            publish.setMessageId(clientSessionPersistence.nextPublishID(client));
            outgoingFlow.addOrReplace(client, publish.getMessageId(), publish);
            send(ctx, client, publish);
        }
    }

    private void send(final ChannelHandlerContext ctx, final String client, final MessageWithID message) {
        Channels.write(ctx, Channels.future(ctx.getChannel()), message);
        scheduleRetry(ctx, client, message.getMessageId());
    }

    /**
     * A PUBLISH sent again carries DUP. The stored message is left as it is.
     */
    private static MessageWithID duplicate(final MessageWithID message) {
        if (!(message instanceof PUBLISH)) {
            return message;
        }
        final PUBLISH copy = PUBLISH.copy((PUBLISH) message);
        copy.setDuplicateDelivery(true);
        return copy;
    }

    private void scheduleRetry(final ChannelHandlerContext ctx, final String client, final int messageId) {
        timer.newTimeout(new TimerTask() {
            @Override
            public void run(final Timeout timeout) throws Exception {
                if (!ctx.getChannel().isConnected()) {
                    return;
                }
                final MessageWithID message = outgoingFlow.get(client, messageId);
                if (message != null) {
                    log.trace("Resending message id {} to client {}", messageId, client);
                    send(ctx, client, duplicate(message));
                }
            }
        }, retryInterval, TimeUnit.SECONDS);
    }
}
