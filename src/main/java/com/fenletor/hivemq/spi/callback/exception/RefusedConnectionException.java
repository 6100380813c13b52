package com.fenletor.hivemq.spi.callback.exception;

/**
 * Thrown by an OnConnectCallback to refuse the connection.
 */
public class RefusedConnectionException extends Exception {

    public RefusedConnectionException() {
        super();
    }

    public RefusedConnectionException(final String message) {
        super(message);
    }
}
