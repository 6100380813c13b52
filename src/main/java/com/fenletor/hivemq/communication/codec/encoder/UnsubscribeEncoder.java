/*
 * Serializes an UNSUBSCRIBE message body into a growable buffer. The body is the message id as two
 * bytes, high byte first, then each topic name as a two-byte length followed by its UTF-8 bytes,
 * with no QoS byte per topic. The hooks give the UNSUBSCRIBE type and mark only the QoS flag as
 * used.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.UNSUBSCRIBE;
import com.google.common.base.Charsets;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class UnsubscribeEncoder extends Encoder<UNSUBSCRIBE> {

    @Override
    protected ChannelBuffer doConvert(UNSUBSCRIBE msg) {
        ChannelBuffer buf =  ChannelBuffers.dynamicBuffer();
        int msb_bitmask = 0xff00;
        int lsb_bitmask = 0x00ff;
        byte MSB = (byte) ((msg.getMessageId() & msb_bitmask) >> 8);
        byte LSB = (byte) (msg.getMessageId() & lsb_bitmask);
        buf.writeByte(MSB);
        buf.writeByte(LSB);

        List<String> topics = msg.getTopics();

        // An empty topic list yields a body of just the two id bytes.
        for(String topic : topics){
            // The prefix counts encoded bytes; for example, "a/b" is written as 0x00 0x03 followed
            // by its three bytes.
            byte[] topicBytes = topic.getBytes(Charsets.UTF_8);
            //write length as short
            buf.writeShort(topicBytes.length);
            buf.writeBytes(topicBytes);
        }
        return buf;
    }

    @Override
    protected boolean retainFlagUsed() {
        return false;
    }

    @Override
    protected boolean qosFlagUsed() {
        return true;
    }

    @Override
    protected boolean dupFlagUsed() {
        return false;
    }

    @Override
    protected MessageType messageType() {
        return MessageType.UNSUBSCRIBE;
    }
}
