package com.fenletor.hivemq.communication.bridge.client;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the TLS handshake when the bridge channel connects and passes the connect event on (so the
 * CONNECT is written) only after the handshake succeeded. A failed handshake closes the channel.
 */
public class BridgeHandshakeHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(BridgeHandshakeHandler.class);

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
        sslHandler.handshake().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                if (future.isSuccess()) {
                    ctx.sendUpstream(e);
                } else {
                    log.error("TLS handshake with the bridged broker failed", future.getCause());
                    future.getChannel().close();
                }
            }
        });
    }
}
