/*
 * Sharable handler that sorts each exception reaching the end of the pipeline by the type of its
 * cause. The two refused-CONNECT exceptions are answered with a CONNACK carrying the matching
 * return code, and the channel closes once that write completes. Every other cause is logged, I/O
 * errors at debug level and all others at warn, and the channel is closed at once. Every path ends
 * with the channel closed.
 */
package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.exceptions.IdentifierRejectedException;
import com.fenletor.hivemq.exceptions.UnacceptableProtocollVersionException;
import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.ReturnCode;

import java.io.IOException;

import javax.inject.Singleton;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of the pipeline. A CONNECT refused by the decoder is answered with the CONNACK its
 * return code names; every exception closes the channel.
 */
@Singleton
@ChannelHandler.Sharable
public class ExceptionHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        final Channel channel = ctx.getChannel();
        final Throwable cause = e.getCause();
        // These exceptions carry no message; their type alone picks the return code.
        if (cause instanceof UnacceptableProtocollVersionException) {
            log.debug("Client {} sent an unacceptable protocol version. Disconnecting", channel.getRemoteAddress());
            refuse(channel, ReturnCode.REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);
        } else if (cause instanceof IdentifierRejectedException) {
            log.debug("Client {} sent a rejected client identifier. Disconnecting", channel.getRemoteAddress());
            refuse(channel, ReturnCode.REFUSED_IDENTIFIER_REJECTED);
        } else {
            // I/O errors are logged at debug level and other errors at warn, both with the stack
            // trace.
            if (cause instanceof IOException) {
                log.debug("IO error on channel of client {}. Disconnecting", channel.getRemoteAddress(), cause);
            } else {
                log.warn("Error on channel of client {}. Disconnecting", channel.getRemoteAddress(), cause);
            }
            channel.close();
        }
    }

    /**
     * A write needs a connected channel; on a channel that is no longer connected, only the close
     * is done.
     */
    private void refuse(final Channel channel, final ReturnCode returnCode) {
        if (channel.isConnected()) {
            // ChannelFutureListener.CLOSE closes the channel when the write finishes, whether it
            // succeeded or failed.
            Channels.write(channel, new CONNACK(returnCode)).addListener(ChannelFutureListener.CLOSE);
        } else {
            channel.close();
        }
    }
}
