/*
 * Encodes a PUBLISH body: the topic as a two-byte length plus UTF-8 bytes, a two-byte message id
 * unless QoS is AT_MOST_ONCE, then the payload. All three flag hooks return true, so the base
 * class copies retain, QoS and dup from the message into the header byte.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.base.Charsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class PublishEncoder extends Encoder<PUBLISH> {

    @Override
    protected ChannelBuffer doConvert(PUBLISH message) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();

        byte[] topicBytes = message.getTopic().getBytes(Charsets.UTF_8);
        buf.writeShort(topicBytes.length);
        buf.writeBytes(topicBytes);

        // At QoS 0 no id is written, so a reader relies on the header QoS to tell whether the two
        // bytes after the topic are an id. Example: topic "a/b", QoS 1, id 5 and a 2-byte payload
        // give 2+3+2+2 = 9 body bytes.
        if(message.getQoS() != QoS.AT_MOST_ONCE) {
            final int msb_bitmask = 0xff00;
            final int lsb_bitmask = 0x00ff;

            byte MSB = (byte) ((message.getMessageId() & msb_bitmask) >> 8);
            byte LSB = (byte) (message.getMessageId() & lsb_bitmask);

            buf.writeByte(MSB);
            buf.writeByte(LSB);
        }

        buf.writeBytes(message.getPayload());
        return buf;
    }

    @Override
    protected boolean retainFlagUsed() {
        return true;
    }

    @Override
    protected boolean qosFlagUsed() {
        return true;
    }

    @Override
    protected boolean dupFlagUsed() {
        return true;
    }

    @Override
    protected MessageType messageType() {
        return MessageType.PUBLISH;
    }
}
