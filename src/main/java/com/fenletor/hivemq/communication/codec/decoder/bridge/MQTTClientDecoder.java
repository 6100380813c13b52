/*
 * Netty frame decoder for the client side: it waits until a whole MQTT frame is buffered, then
 * passes its bytes to the injected message decoder, which picks a decoder for the message type.
 */
package com.fenletor.hivemq.communication.codec.decoder.bridge;

import com.fenletor.hivemq.communication.codec.decoder.AbstractMessageDecoder;
import com.fenletor.hivemq.communication.codec.decoder.MQTTDecoder;
import com.fenletor.hivemq.ioc.annotations.Bridge;

import javax.inject.Inject;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

public class MQTTClientDecoder extends MQTTDecoder {

    private final AbstractMessageDecoder decoder;

    @Inject
    public MQTTClientDecoder(@Bridge AbstractMessageDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        // Fewer than two bytes cannot hold the fixed header plus one remaining-length byte;
        // returning null tells FrameDecoder to wait for more data.
        int bufferByteSize = buffer.readableBytes();
        /* Frames must have at least 2 byte */
        if (bufferByteSize < 2){
            return null;
        }

        byte[] data = decodeMessage(buffer);
        /* If the message was decoded, then there is a complete frame in buffer */
        if(data == null){
            return null;
        }

        return decoder.convert(data);
    }
}
