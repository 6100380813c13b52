/*
 * Template for packet encoding. convert gets the body from the subclass's doConvert and measures
 * it. It then puts a fixed header in front: a type-and-flags byte built from messageType and the
 * three flag hooks, followed by the variable-length remaining length. The header and body buffers
 * are wrapped together rather than copied into one.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.Message;
import com.fenletor.hivemq.spi.message.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

abstract class Encoder<T extends Message> {

    /**
     * The message of the current convert call, read by createHeaderByte. Calls must therefore not
     * overlap on one instance.
     */
    private T message;

    public final ChannelBuffer convert(T message) {
        // Must be stored before createHeaderByte runs, because the flag bits are read from this
        // field.
        this.message = message;

        ChannelBuffer buf = ChannelBuffers.dynamicBuffer();

        ChannelBuffer messageContent = doConvert(message);

        int msgLength = messageContent.readableBytes();

        int headerByte = createHeaderByte();

        buf.writeByte(headerByte);
        buf.writeBytes(createRemainingLength(msgLength));

        return ChannelBuffers.wrappedBuffer(buf, messageContent);
    }

    private int createHeaderByte() {
        int messageType = messageType().getType();
        // Type goes in the upper four bits. Example: type value 3 with retain, QoS 1 and dup gives
        // 0x30|0x01|0x02|0x08 = 0x3B.
        int headerByte = messageType << 4;

        if (retainFlagUsed() && message.isRetain()) {
            headerByte |= 1;
        }

        if (qosFlagUsed()) {
            headerByte |= (message.getQoS().getQosNumber() << 1);
        }

        if (dupFlagUsed() && message.isDuplicateDelivery()) {
            headerByte |= 8;
        }

        return headerByte;
    }


    /**
     * Seven bits per byte, least significant group first, with the high bit set while more bytes
     * follow. Example: 321 gives 0xC1 then 0x02. A length of 0 still gives one 0x00 byte.
     */
    private ChannelBuffer createRemainingLength(int messageLength) {
        int val = messageLength;
        ChannelBuffer buf = ChannelBuffers.dynamicBuffer(4);

        do {
            byte b = (byte) (val & 0x7F);
            val = val >> 7;

            if (val > 0) {
                b = (byte) (b | 0x80);
            }

            buf.writeByte(b);
        } while (val > 0);

        return buf;
    }

    protected abstract ChannelBuffer doConvert(T message);

    protected abstract boolean retainFlagUsed();

    protected abstract boolean qosFlagUsed();

    protected abstract boolean dupFlagUsed();

    protected abstract MessageType messageType();
}
