/*
 * Encodes PINGRESP as a fixed header only. The empty body makes the base class write the type byte
 * and a single 0x00 remaining-length byte, with no flags set.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.PINGRESP;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class PingrespEncoder extends Encoder<PINGRESP> {

    @Override
    protected ChannelBuffer doConvert(PINGRESP message) {
        return ChannelBuffers.buffer(0);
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
        return MessageType.PINGRESP;
    }
}
