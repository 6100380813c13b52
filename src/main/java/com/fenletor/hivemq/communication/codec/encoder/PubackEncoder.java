/*
 * Encodes PUBACK as its two-byte message id, high byte first, under a fixed header with no flags,
 * for a remaining length of 2.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.PUBACK;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class PubackEncoder extends Encoder<PUBACK> {

    @Override
    protected ChannelBuffer doConvert(PUBACK message) {
        ChannelBuffer buf = ChannelBuffers.buffer(2);

        final int msb_bitmask = 0xff00;
        final int lsb_bitmask = 0x00ff;

        // Only the low 16 bits of the id survive the masks. Example: 0x1234 is written as 0x12
        // then 0x34.
        byte MSB = (byte) ((message.getMessageId() & msb_bitmask) >> 8);
        byte LSB = (byte) (message.getMessageId() & lsb_bitmask);

        buf.writeByte(MSB);
        buf.writeByte(LSB);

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
        return MessageType.PUBACK;
    }
}
