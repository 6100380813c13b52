package com.fenletor.hivemq.spi.exceptions;

/**
 * A bridge operation failed.
 */
public class BridgeException extends Exception {

    public BridgeException(final String message) {
        super(message);
    }
}
