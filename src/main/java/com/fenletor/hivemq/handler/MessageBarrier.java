package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.CONNECT;
import com.fenletor.hivemq.spi.message.ReturnCode;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per channel. The first message must be a CONNECT, otherwise the channel is closed. Messages that
 * arrive after the CONNECT are held back until an accepting CONNACK goes downstream, so the handlers
 * behind the executor always find the client logged in. After a refusing CONNACK they are dropped.
 */
public class MessageBarrier extends SimpleChannelHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageBarrier.class);

    private boolean connectReceived = false;
    /**
     * Null until the CONNACK went downstream, then whether it accepted the client.
     */
    private Boolean accepted = null;
    private final List<MessageEvent> heldBack = new ArrayList<MessageEvent>();

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        synchronized (this) {
            if (!connectReceived) {
                if (!(e.getMessage() instanceof CONNECT)) {
                    log.debug("Client {} sent {} before CONNECT. Disconnecting",
                            ctx.getChannel().getRemoteAddress(), e.getMessage());
                    ctx.getChannel().close();
                    return;
                }
                connectReceived = true;
            } else if (accepted == null) {
                heldBack.add(e);
                return;
            } else if (!accepted) {
                return;
            }
        }
        super.messageReceived(ctx, e);
    }

    @Override
    public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        // The CONNACK is passed on first, so answers to the released messages are written after it.
        super.writeRequested(ctx, e);
        if (e.getMessage() instanceof CONNACK) {
            release(ctx, ((CONNACK) e.getMessage()).getReturnCode() == ReturnCode.ACCEPTED);
        }
    }

    private synchronized void release(final ChannelHandlerContext ctx, final boolean isAccepted) {
        if (accepted != null) {
            return;
        }
        accepted = isAccepted;
        if (isAccepted) {
            for (ChannelEvent event : heldBack) {
                ctx.sendUpstream(event);
            }
        }
        heldBack.clear();
    }
}
