/*
 * An UNSUBACK packet that acknowledges an UNSUBSCRIBE by its message id.
 */
package com.fenletor.hivemq.spi.message;

public class UNSUBACK extends MessageWithID {

    public UNSUBACK() {
    }

    public UNSUBACK(final int messageId) {
        setMessageId(messageId);
    }
}
