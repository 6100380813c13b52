package com.fenletor.hivemq.spi.message;

/**
 * A packet that carries a message id.
 */
public abstract class MessageWithID extends Message {

    private int messageId;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(final int messageId) {
        this.messageId = messageId;
    }
}
