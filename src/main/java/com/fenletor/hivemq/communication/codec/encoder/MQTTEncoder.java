package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.Message;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Turns each outgoing MQTT message into its bytes; anything else passes unchanged. It keeps no
 * state, so one instance can serve many channels.
 */
@ChannelHandler.Sharable
public class MQTTEncoder extends OneToOneEncoder {

    private final MessageEncoder messageEncoder = new MessageEncoder();

    @Override
    protected Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) throws Exception {
        if (msg instanceof Message) {
            return messageEncoder.convert((Message) msg);
        }
        return msg;
    }
}
