package com.fenletor.hivemq.communication.codec.decoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Abstract MQTTDecoder. It contains some basic decode method which are used by client and server decoders
 */
public abstract class MQTTDecoder extends FrameDecoder {

    protected final byte[] decodeMessage(ChannelBuffer buffer) {
        byte[] frame;

        // mark the current reader index so we can reset if not all of data received yet
        buffer.markReaderIndex();
        // decode messag header
        byte b = buffer.readByte();

        // Decode remaining length
        int multiplier = 1;
        int value = 0;
        int loops = 0;
        do {
            ++loops;
            /* The remaining length is encoded in at most four bytes */
            if (loops > 4) {
                throw new IllegalArgumentException("Remaining length must not be encoded in more than four bytes!");
            }
            if (buffer.readable()) {
                b = buffer.readByte();
                value += (b & 127) * multiplier;
                multiplier *= 128;
            } else {
                // reset reader index as message is incomplete and return null. Let future calls try again
                buffer.resetReaderIndex();
                return null;
            }
        } while ((b & 0x80) != 0);

        int length = loops + value;
        // check if complete frame was received
        if (buffer.readableBytes() < value) {
            // reset reader index as message is incomplete and return null. Let future calls try again
            buffer.resetReaderIndex();
            return null;
        }

        // read complete frame
        frame = new byte[length +1];
        buffer.resetReaderIndex();
        buffer.readBytes(frame);

        return frame;
    }
}
