package com.fenletor.hivemq.exceptions;

/**
 * A CONNECT names a protocol version the broker does not support.
 */
public class UnacceptableProtocollVersionException extends RuntimeException {

    public UnacceptableProtocollVersionException() {
        super();
    }
}
