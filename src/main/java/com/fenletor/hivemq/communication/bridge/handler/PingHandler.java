/*
 * Writes a PINGREQ on the channel when an idle event reports that neither reads nor writes
 * happened. Idle events for reader-only or writer-only idleness go to the default idle handling
 * instead.
 */
package com.fenletor.hivemq.communication.bridge.handler;

import com.fenletor.hivemq.spi.message.PINGREQ;
import com.google.common.annotations.VisibleForTesting;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * This Handler sends a PINGREQ if the channel is idle for keeping the connection alive.
 *
 */
@ChannelHandler.Sharable
public class PingHandler extends IdleStateAwareChannelHandler
{
	/**
	 * One PINGREQ instance serves every channel and is written again on each ping, which fits the
	 * handler being marked Sharable.
	 */
	private static PINGREQ pingreq = new PINGREQ();

	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception
	{
		if (e.getState() == IdleState.ALL_IDLE)
		{
			sendPing(ctx);
		}
		else
		{
			super.channelIdle(ctx, e);
		}
	}

	@VisibleForTesting
	protected ChannelFuture sendPing(ChannelHandlerContext ctx)
	{
		return ctx.getChannel().write(pingreq);
	}
}
