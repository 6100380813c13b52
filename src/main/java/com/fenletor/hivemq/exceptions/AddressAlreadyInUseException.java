package com.fenletor.hivemq.exceptions;

/**
 * A listener could not bind because its address is already in use.
 */
public class AddressAlreadyInUseException extends RuntimeException {

    public AddressAlreadyInUseException(final String message) {
        super(message);
    }
}
