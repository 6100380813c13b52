/*
 * Adds each newly connected channel to the channel group bound with the REST qualifier, then
 * passes the connect event on up the Netty pipeline.
 */
package com.fenletor.hivemq.rest.handler;

import com.fenletor.hivemq.rest.ioc.annotations.REST;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

public class ChannelConnectHandler extends SimpleChannelUpstreamHandler {

    private ChannelGroup connections;

    @Inject
    ChannelConnectHandler(@REST final ChannelGroup connections) {
        this.connections = connections;
    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent channelStateEvent) throws Exception {
        connections.add(ctx.getChannel());
        // Calling super forwards the event to the next upstream handler; without it, later
        // handlers would never see the connect.
        super.channelConnected(ctx, channelStateEvent);
    }
}
