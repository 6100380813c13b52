package com.fenletor.hivemq.handler.protocol;

import com.fenletor.hivemq.spi.message.DISCONNECT;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the channel on a DISCONNECT. The message is passed upstream first, so the last will handler
 * and the ChannelDisconnectedHandler see the disconnect was graceful before the channel closes.
 */
public class DisconnectMessageHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(DisconnectMessageHandler.class);

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        super.messageReceived(ctx, e);
        if (e.getMessage() instanceof DISCONNECT) {
            log.trace("Client {} sent DISCONNECT", ctx.getChannel().getRemoteAddress());
            ctx.getChannel().close();
        }
    }
}
