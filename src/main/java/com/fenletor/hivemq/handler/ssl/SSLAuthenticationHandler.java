package com.fenletor.hivemq.handler.ssl;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * One per TLS channel, right after the "ssl" handler: when the channel is connected it starts the
 * TLS handshake and lets a {@link SSLCertLoginHandshakeFutureListener} handle its outcome (client
 * certificate, or closing the channel when the handshake fails).
 */
public class SSLAuthenticationHandler extends SimpleChannelUpstreamHandler {

    private final SSLCertLoginHandshakeFutureListenerFactory listenerFactory;

    @Inject
    SSLAuthenticationHandler(final SSLCertLoginHandshakeFutureListenerFactory listenerFactory) {
        this.listenerFactory = listenerFactory;
    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
        sslHandler.handshake().addListener(listenerFactory.create(sslHandler.getEngine()));
        super.channelConnected(ctx, e);
    }
}
