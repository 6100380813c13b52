/*
 * When a channel opens on the configured SSL port or secure-websocket port, the pipeline is
 * rebuilt. The forbidden-SSL detector is removed, and a new SslHandler from the provider goes
 * right after this handler's "pre_ssl" entry. The SSL authentication handler follows it, and this
 * handler then removes itself. Channels on other ports keep their pipeline unchanged, so the
 * detector stays in place for them.
 */
package com.fenletor.hivemq.handler.ssl;

import com.fenletor.hivemq.PipelineConstants;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.google.inject.Provider;

import java.net.InetSocketAddress;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class PreSSLHandler extends SimpleChannelUpstreamHandler implements PipelineConstants {


    private final static Logger log = LoggerFactory.getLogger(PreSSLHandler.class);

    private final Provider<SslHandler> sslHandlerProvider;
    private final Provider<SSLAuthenticationHandler> sslAuthenticationHandlerProvider;
    private final int sslPort;
    private final int secureWebsocketsPort;

    @Inject
    PreSSLHandler(Provider<SslHandler> sslHandlerProvider, Configurations configurations,
                  Provider<SSLAuthenticationHandler> sslAuthenticationHandlerProvider) {
        this.sslHandlerProvider = sslHandlerProvider;
        this.sslAuthenticationHandlerProvider = sslAuthenticationHandlerProvider;
        this.sslPort = configurations.ssl().getSslPort();
        this.secureWebsocketsPort = configurations.websockets().getSecureWebsocketsPort();
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        // The local port, not the remote one, tells which listener accepted the connection.
        int connectedPort = ((InetSocketAddress) ctx.getChannel().getLocalAddress()).getPort();

        // Connections on an SSL port get the SSL handlers instead of the forbidden-SSL detector
        if( connectedPort == sslPort || connectedPort == secureWebsocketsPort){
            log.trace("SSL Connection established, adding SSL Handler");
            ChannelPipeline pipeline = ctx.getChannel().getPipeline();
            pipeline.remove(ForbiddenSSLDetector.class);
            SslHandler sslHandler = sslHandlerProvider.get();
            // Any SSLException during the TLS exchange then closes the channel.
            sslHandler.setCloseOnSSLException(true);
            // The insert is anchored on "pre_ssl", so this handler must be registered under that
            // name. It must happen before remove(this), or the anchor would already be gone.
            pipeline.addAfter("pre_ssl", "ssl", sslHandler);
            // Placed after "ssl" so it gets upstream events only after the SslHandler has handled
            // them.
            pipeline.addAfter("ssl", "ssl_auth_handler", sslAuthenticationHandlerProvider.get());
            pipeline.remove(this);
        }

        // Forwarded in both branches so the open event continues upstream.
        super.channelOpen(ctx, e);
    }
}
