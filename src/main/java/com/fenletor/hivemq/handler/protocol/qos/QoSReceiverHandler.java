/*
 * Answers each upstream QoS 1 or 2 PUBLISH and each PUBREL by writing the acknowledgement before
 * the event goes on upstream. Between a QoS 2 PUBLISH and its PUBREL the message is kept in the
 * incoming flow store under the key from QoSSenderHandler.clientKey. When that key is null nothing
 * is stored or removed, so every QoS 2 PUBLISH counts as new.
 */
package com.fenletor.hivemq.handler.protocol.qos;

import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;
import com.fenletor.hivemq.spi.message.PUBACK;
import com.fenletor.hivemq.spi.message.PUBCOMP;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.PUBREC;
import com.fenletor.hivemq.spi.message.PUBREL;
import com.fenletor.hivemq.spi.message.QoS;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The receiving side of QoS 1 and 2: a QoS 1 PUBLISH is answered with PUBACK, a QoS 2 PUBLISH with
 * PUBREC and kept in the incoming message flow until its PUBREL, which is answered with PUBCOMP.
 * A QoS 2 PUBLISH whose id is still in the flow was already delivered and is not passed on again.
 */
public class QoSReceiverHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(QoSReceiverHandler.class);

    private final IncomingMessageFlowPersistence incomingFlow;

    @Inject
    QoSReceiverHandler(final IncomingMessageFlowPersistence incomingFlow) {
        this.incomingFlow = incomingFlow;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final Object message = e.getMessage();
        final String client = QoSSenderHandler.clientKey(ctx.getChannel());

        if (message instanceof PUBLISH && ((PUBLISH) message).getQoS() == QoS.AT_LEAST_ONCE) {
            final PUBACK puback = new PUBACK();
            puback.setMessageId(((PUBLISH) message).getMessageId());
            Channels.write(ctx.getChannel(), puback);

        } else if (message instanceof PUBLISH && ((PUBLISH) message).getQoS() == QoS.EXACTLY_ONCE) {
            final int messageId = ((PUBLISH) message).getMessageId();
            // For example, id 7 arrives, is stored and passed on; id 7 again before its PUBREL
            // finds the stored entry, gets another PUBREC, but stops here.
            final boolean duplicate = client != null && incomingFlow.get(client, messageId) != null;
            if (!duplicate && client != null) {
                incomingFlow.addOrReplace(client, messageId, (PUBLISH) message);
            }
            final PUBREC pubrec = new PUBREC();
            pubrec.setMessageId(messageId);
            Channels.write(ctx.getChannel(), pubrec);
            if (duplicate) {
                log.trace("Client {} sent QoS 2 message id {} again, it is not delivered twice", client, messageId);
                return;
            }

        } else if (message instanceof PUBREL) {
            final int messageId = ((PUBREL) message).getMessageId();
            if (client != null) {
                // PUBCOMP is written even when the id was not in the flow, so a repeated PUBREL is
                // still answered.
                incomingFlow.remove(client, messageId);
            }
            final PUBCOMP pubcomp = new PUBCOMP();
            pubcomp.setMessageId(messageId);
            Channels.write(ctx.getChannel(), pubcomp);
        }
        // QoS 0 and QoS 1 PUBLISH, PUBREL and every other message also reach later handlers; only
        // a repeated QoS 2 PUBLISH is held back.
        super.messageReceived(ctx, e);
    }
}
