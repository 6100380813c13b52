/*
 * Encodes a CONNACK body as exactly two bytes: a flags byte whose lowest bit carries
 * session-present, then the return code. The Encoder base class adds the fixed header, with
 * retain, QoS and dup bits all off.
 */
package com.fenletor.hivemq.communication.codec.encoder;

import com.fenletor.hivemq.spi.message.CONNACK;
import com.fenletor.hivemq.spi.message.MessageType;
import com.fenletor.hivemq.spi.message.ReturnCode;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnackEncoder extends Encoder<CONNACK> {

    private static final Logger log = LoggerFactory.getLogger(ConnackEncoder.class);

    private static final int SESSION_PRESENT_BITMASK = 0x01;


    @Override
    protected ChannelBuffer doConvert(CONNACK message) {
        ChannelBuffer buf = ChannelBuffers.buffer(2);

        int value = 0;

        // Session-present survives only on an ACCEPTED CONNACK. For any other return code it is
        // logged and dropped, so a rejected CONNACK always goes out with a zero flags byte.
        if(message.isSessionPresent()) {
            if(message.getReturnCode() == ReturnCode.ACCEPTED) {
                value |= SESSION_PRESENT_BITMASK;
            } else {
                log.warn("Only ACCEPTED Connacks are allowed to carry a sessionPresent flag but found {}. Dropping the sessionPresent flag.", message.getReturnCode());
            }
        }

        buf.writeByte(value);
        buf.writeByte(message.getReturnCode().getCode());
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
        return MessageType.CONNACK;
    }
}
