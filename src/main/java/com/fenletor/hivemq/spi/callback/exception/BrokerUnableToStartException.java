package com.fenletor.hivemq.spi.callback.exception;

/**
 * Thrown by an OnBrokerStart callback to stop the broker from starting.
 */
public class BrokerUnableToStartException extends Exception {

    public BrokerUnableToStartException() {
        super();
    }

    public BrokerUnableToStartException(final String message) {
        super(message);
    }
}
