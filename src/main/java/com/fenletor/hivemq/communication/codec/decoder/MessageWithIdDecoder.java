package com.fenletor.hivemq.communication.codec.decoder;

import com.fenletor.hivemq.spi.message.MessageWithID;

public abstract class MessageWithIdDecoder<T extends MessageWithID> extends Decoder<T> {

    /**
     *
     * @param data Original byte array which should be converted.
     * @param t Parsing result which message id should be added to.
     * @return Parsing result extended with a message id
     */
    protected <T extends MessageWithID> T insertMessageID(byte[] data, T t) {
        int variableHeaderStart = getVariableHeaderStart();
        byte messageIdByte1 = data[variableHeaderStart];
        byte messageIdByte2 = data[variableHeaderStart + 1];
        int messageId = ((messageIdByte1 & 0xFF) << 8) | (messageIdByte2 & 0xFF);

        if (messageId < 1) {
            throw new IllegalArgumentException("Message ID must not be smaller than one. Actual Message ID sent: " + messageId);
        }
        t.setMessageId(messageId);
        return t;
    }

    @Override
    public T convert(byte[] data) {
        return super.convert(data);
    }
}
