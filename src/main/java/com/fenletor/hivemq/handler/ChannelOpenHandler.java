package com.fenletor.hivemq.handler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Adds every client channel to the broker's channel group, so that a shutdown closes it and the
 * embedded broker can list its clients. The group drops a channel by itself once it is closed.
 */
@Singleton
@ChannelHandler.Sharable
public class ChannelOpenHandler extends SimpleChannelUpstreamHandler {

    private final ChannelGroup allChannels;

    @Inject
    ChannelOpenHandler(final ChannelGroup allChannels) {
        this.allChannels = allChannels;
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        allChannels.add(ctx.getChannel());
        super.channelOpen(ctx, e);
    }
}
