/*
 * Checked exception for failures while encrypting a request; it adds no state and only forwards
 * message and cause to Exception.
 */
package com.fenletor.hivemq.licensing.payasyougo.exception;

/**
 * Exception for all kind of exceptions that occur during request encryption
 *
 */
public class PaygRequestEncryptionException extends Exception {

    private static final long serialVersionUID = -6426151542188933574L;

    /**
     * Leaves both message and cause null.
     */
    public PaygRequestEncryptionException() {

    }

    public PaygRequestEncryptionException(String message) {
        super(message);
    }

    public PaygRequestEncryptionException(final Throwable cause) {
        super(cause);
    }

    public PaygRequestEncryptionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
