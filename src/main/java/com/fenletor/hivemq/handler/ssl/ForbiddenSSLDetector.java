/*
 * Refuses TLS traffic on the plain listener. It holds a connection's first bytes until five are
 * readable. If the channel's local port is the configured global port and SslHandler.isEncrypted
 * sees a TLS record header, it drops the bytes and closes the channel. Otherwise it removes itself
 * and passes everything buffered on as one buffer, so only the start of each connection is
 * checked.
 */
package com.fenletor.hivemq.handler.ssl;

import com.fenletor.hivemq.common.configuration.Configurations;

import java.net.InetSocketAddress;

import javax.inject.Inject;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class ForbiddenSSLDetector extends FrameDecoder {


    private final int nonSSLPort;


    @Inject
    public ForbiddenSSLDetector(Configurations configurations){
        nonSSLPort = configurations.global().getPort();
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Five bytes is the length of a TLS record header. Returning null makes FrameDecoder keep
        // the bytes and call again when more arrive.
        if(buffer.readableBytes() < 5){
            return null;
        }
        int connectedPort = ((InetSocketAddress) ctx.getChannel().getLocalAddress()).getPort();

        if(connectedPort == nonSSLPort){
           boolean isSSL = SslHandler.isEncrypted(buffer);
            if(isSSL){
               buffer.skipBytes(buffer.readableBytes());
                ctx.getChannel().close();
                return null;
            }
        }
        channel.getPipeline().remove(this);
        return buffer.readBytes(buffer.readableBytes());
    }
}
