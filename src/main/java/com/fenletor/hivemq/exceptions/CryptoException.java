/*
 * Checked exception for a failed encryption or decryption; the second constructor keeps the
 * underlying exception as the cause.
 */
package com.fenletor.hivemq.exceptions;

/**
 * Decryption or encryption failed.
 */
public class CryptoException extends Exception {

    public CryptoException(final String message) {
        super(message);
    }

    public CryptoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
