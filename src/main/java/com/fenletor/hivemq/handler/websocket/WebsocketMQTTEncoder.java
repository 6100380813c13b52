/*
 * Wraps, on the write path of websocket channels, each outgoing ChannelBuffer in a binary
 * websocket frame and passes any other written object on as it is.
 */
package com.fenletor.hivemq.handler.websocket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Wraps the bytes of each encoded MQTT message in a binary websocket frame.
 */
@ChannelHandler.Sharable
public class WebsocketMQTTEncoder extends OneToOneEncoder {

    @Override
    protected Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) throws Exception {
        // Objects that are not ChannelBuffers, such as frames that already are WebSocketFrames,
        // are returned unchanged, so they are not wrapped a second time.
        if (msg instanceof ChannelBuffer) {
            return new BinaryWebSocketFrame((ChannelBuffer) msg);
        }
        return msg;
    }
}
