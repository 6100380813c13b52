/*
 * Caps the number of open channels. channelOpen increments an atomic count and closes any channel
 * beyond the maximum without passing the open event on. channelClosed decrements the count. A
 * negative maximum disables counting entirely.
 */
package com.fenletor.hivemq.handler.throttling;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionLimitUpstreamHandler extends SimpleChannelUpstreamHandler {
    private static final Logger log = LoggerFactory.getLogger(ConnectionLimitUpstreamHandler.class);

    private final AtomicLong connections = new AtomicLong();
    private volatile long maxConnections;

    private boolean unlimited;

    public ConnectionLimitUpstreamHandler(long maxConnections) {
        // Any negative value means unlimited; a maximum of 0 closes every channel.
        if(maxConnections < 0){
            unlimited = true;
        }

        this.maxConnections = maxConnections;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if(!unlimited){
            long currentCount = connections.incrementAndGet();

            // With a maximum of 2, the third open channel makes the count 3, which is greater than
            // 2, so that channel is closed.
            if (currentCount > maxConnections) {
                log.debug("Maximum connections ({}) reached. Closing connection", maxConnections);
                ctx.getChannel().close();
                // Returning before super keeps later handlers from seeing the open event of a
                // rejected channel.
                return;
            }

        }
        super.channelOpen(ctx, e);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        if(!unlimited){
            connections.decrementAndGet();
        }
        super.channelClosed(ctx, e);
    }

    @VisibleForTesting
    long getConnections() {
        return connections.longValue();
    }
}
