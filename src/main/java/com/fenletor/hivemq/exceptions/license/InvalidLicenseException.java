package com.fenletor.hivemq.exceptions.license;

/**
 * The license is not valid (not yet valid, expired, or already used in the cluster).
 */
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(final String message) {
        super(message);
    }
}
