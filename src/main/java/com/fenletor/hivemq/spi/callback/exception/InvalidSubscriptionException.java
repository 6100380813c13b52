package com.fenletor.hivemq.spi.callback.exception;

/**
 * Thrown by an OnSubscribeCallback to reject a subscription. Checked; the String constructor is used when it is built reflectively.
 */
public class InvalidSubscriptionException extends Exception {

    public InvalidSubscriptionException() {
        super();
    }

    public InvalidSubscriptionException(final String message) {
        super(message);
    }
}
