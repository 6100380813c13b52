package com.fenletor.hivemq.exceptions;

/**
 * The client identifier of a CONNECT is not acceptable.
 */
public class IdentifierRejectedException extends RuntimeException {

    public IdentifierRejectedException() {
        super();
    }
}
