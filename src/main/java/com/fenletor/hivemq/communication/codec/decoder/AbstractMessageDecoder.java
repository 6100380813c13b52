package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.Message;
import com.fenletor.hivemq.spi.message.MessageType;

public abstract class AbstractMessageDecoder {

    protected abstract Decoder getDecoder(byte header);

    public Message convert(byte[] data) {
        Decoder decoder = getDecoder(data[0]);
        return decoder.convert(data);
    }

    /* The message type is stored in the upper four bits of the fixed header */
    protected static MessageType getMessageType(byte header ) {
        return MessageType.valueOf((header & 0xf0) >> 4);
    }
}
