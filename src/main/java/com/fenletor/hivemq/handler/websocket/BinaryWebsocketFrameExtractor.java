package com.fenletor.hivemq.handler.websocket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the bytes of binary websocket frames (and their continuation frames) to the MQTT decoder.
 * MQTT over websockets uses binary frames only, so any other data frame closes the connection.
 */
@ChannelHandler.Sharable
public class BinaryWebsocketFrameExtractor extends OneToOneDecoder {

    private static final Logger log = LoggerFactory.getLogger(BinaryWebsocketFrameExtractor.class);

    @Override
    protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) throws Exception {
        if (msg instanceof BinaryWebSocketFrame || msg instanceof ContinuationWebSocketFrame) {
            return ((WebSocketFrame) msg).getBinaryData();
        }
        if (msg instanceof WebSocketFrame) {
            log.debug("Client {} sent a websocket frame that is not binary, disconnecting", channel.getRemoteAddress());
            channel.close();
            return null;
        }
        return msg;
    }
}
