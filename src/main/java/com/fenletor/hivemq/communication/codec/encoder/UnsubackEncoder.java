/*
 * Builds the two-byte body of an UNSUBACK message: the message id, high byte first, in a buffer
 * sized for exactly those two bytes. No retain, QoS or dup flag is used.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.UNSUBACK;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class UnsubackEncoder extends Encoder<UNSUBACK> {
    @Override
    protected ChannelBuffer doConvert(UNSUBACK message) {

        // The fixed capacity of 2 matches the two id bytes written below.
        ChannelBuffer buf =  ChannelBuffers.buffer(2);
        int msb_bitmask = 0xff00;
        int lsb_bitmask = 0x00ff;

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
        return MessageType.UNSUBACK;
    }
}
