/*
 * Encodes a SUBACK body as the two-byte message id, high byte first, followed by one byte per
 * granted QoS entry in list order. The fixed header carries no flags.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.SUBACK;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class SubackEncoder extends Encoder<SUBACK> {

    @Override
    protected ChannelBuffer doConvert(SUBACK message) {
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();

        final int msb_bitmask = 0xff00;
        final int lsb_bitmask = 0x00ff;

        byte MSB = (byte) ((message.getMessageId() & msb_bitmask) >> 8);
        byte LSB = (byte) (message.getMessageId() & lsb_bitmask);

        buf.writeByte(MSB);
        buf.writeByte(LSB);

        // writeByte keeps only the low eight bits of each entry. An empty list yields just the id,
        // for a remaining length of 2, and three entries make it 5.
        for(int i=0; i < message.getGrantedQos().size(); i++) {
            buf.writeByte(message.getGrantedQos().get(i));
        }

        return buf;
    }

    @Override
    protected boolean retainFlagUsed() {
        return false;
    }

    @Override
    protected boolean qosFlagUsed() {
        return false;
    }

    @Override
    protected boolean dupFlagUsed() {
        return false;
    }

    @Override
    protected MessageType messageType() {
        return MessageType.SUBACK;
    }
}
