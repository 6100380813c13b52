/*
 * Serializes a SUBSCRIBE message body into a growable Netty buffer. The body is the message id as
 * two bytes, high byte first, then for each topic a two-byte length, the topic's UTF-8 bytes and
 * one QoS byte. The overridden hooks give the SUBSCRIBE message type and mark only the QoS flag as
 * used.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.SUBSCRIBE;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.base.Charsets;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class SubscribeEncoder extends Encoder<SUBSCRIBE> {

    @Override
    protected ChannelBuffer doConvert(SUBSCRIBE message) {
        ChannelBuffer buf =  ChannelBuffers.dynamicBuffer();
        int msb_bitmask = 0xff00;
        int lsb_bitmask = 0x00ff;
        // Masking and shifting split the id into its high byte, then its low byte. For example, id
        // 0x1234 gives 0x12 then 0x34, and bits above 16 are dropped.
        byte MSB = (byte) ((message.getMessageId() & msb_bitmask) >> 8);
        byte LSB = (byte) (message.getMessageId() & lsb_bitmask);
        buf.writeByte(MSB);
        buf.writeByte(LSB);

        List<Topic> topics = message.getTopics();

        for(Topic topic : topics){
            // The length prefix counts encoded bytes, not characters, so multi-byte characters
            // raise the value written.
            byte[] topicBytes = topic.getTopic().getBytes(Charsets.UTF_8);
            //write length as short
            buf.writeShort(topicBytes.length);
            buf.writeBytes(topicBytes);
            buf.writeByte(topic.getQoS().getQosNumber());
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
        return MessageType.SUBSCRIBE;
    }
}
