/*
 * Tracks open MQTT connections: each CONNECT increments the shared counter and attaches a listener
 * to the channel's close future. That listener decrements the counter when the channel closes,
 * pairing every increment with a decrement.
 */
package com.fenletor.hivemq.handler.statistics.connections;

import com.fenletor.hivemq.spi.message.CONNECT;

import javax.inject.Inject;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Increments the connection count after a CONNECT message was received.
 */
@ChannelHandler.Sharable
public class MQTTConnectionCounterHandler extends SimpleChannelUpstreamHandler {

    private MQTTConnectionCounter mqttConnectionCounter;
    private CountDownAfterClosedListener countDownAfterClosedListener;


    @Inject
    public MQTTConnectionCounterHandler(MQTTConnectionCounter mqttConnectionCounter) {
        this.mqttConnectionCounter = mqttConnectionCounter;
        // A single listener instance is reused for all channels. It holds only the counter, which
        // makes sharing the handler across pipelines workable.
        countDownAfterClosedListener = new CountDownAfterClosedListener(mqttConnectionCounter);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if(e.getMessage() instanceof CONNECT) {
            mqttConnectionCounter.increaseConnectionCount();
            ctx.getChannel().getCloseFuture().addListener(countDownAfterClosedListener);
        }

        // The CONNECT and all other messages continue upstream unchanged.
        super.messageReceived(ctx, e);
    }
}
