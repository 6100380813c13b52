package com.fenletor.hivemq.exceptions.license;

/**
 * The license file cannot be read into license information.
 */
public class LicenseFileCorruptException extends Exception {

    public LicenseFileCorruptException(final String message) {
        super(message);
    }

    public LicenseFileCorruptException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
