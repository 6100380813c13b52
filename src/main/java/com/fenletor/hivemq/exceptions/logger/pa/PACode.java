/*
 * Pairs each pay-as-you-go error code with a fixed message. ErrorCodeLogger logs name() followed
 * by ": " and the message, so the constant's name is the code users see, and renaming a constant
 * changes the logged code. The ENC codes cover keys, certificates, checksums and encryption; the
 * LSR codes cover the licensing request and the checks on the licensing response.
 */
package com.fenletor.hivemq.exceptions.logger.pa;

/**
 * Error codes of the pay-as-you-go licensing. ENC: keys, files and encryption; LSR: requests to
 * and responses from the licensing server.
 */
public enum PACode {
    /**
     * The codes from here through ENC_10009 cover loading key files, certificates, key stores and
     * public keys.
     */
    ENC_10001("A key file could not be read"),
    ENC_10002("A key file was not found"),
    ENC_10003("A certificate could not be read"),
    ENC_10004("A key algorithm is not available"),
    ENC_10005("A key store could not be read"),
    ENC_10008("A key file could not be read because of an I/O error"),
    ENC_10009("A public key could not be loaded"),
    /**
     * Checksum failures, one code for each public key file that is checked.
     */
    ENC_10101("The license public key file failed its checksum verification"),
    ENC_10102("The pay-as-you-go public key file failed its checksum verification"),
    ENC_10103("The pay-as-you-go SSL public key file failed its checksum verification"),
    /**
     * The codes from here through ENC_20018 cover failures of the encryption step itself.
     */
    ENC_20001("An encryption algorithm is not available"),
    ENC_20002("An encryption padding is not available"),
    ENC_20003("Encryption failed because of an illegal block size"),
    ENC_20004("Encryption failed because of a bad padding"),
    ENC_20005("Encryption failed because of invalid parameters"),
    ENC_20006("Encryption failed because of an invalid key"),
    ENC_20007("Encryption failed because of an invalid key specification"),
    ENC_20010("Encryption failed because of an invalid cipher text"),
    ENC_20018("Encryption failed because of an I/O error"),
    /**
     * Failures while building and writing the licensing request.
     */
    LSR_10501("The licensing request could not be mapped to JSON"),
    LSR_10502("The licensing request JSON could not be generated"),
    LSR_10508("The licensing request could not be written"),
    /**
     * Each code here names a field of the licensing response that is missing or invalid.
     */
    LSR_11001("The licensing response has no status"),
    LSR_11002("The licensing response has no id"),
    LSR_11003("The licensing response id is no valid UUID"),
    LSR_11004("The licensing response has no version"),
    LSR_11005("The licensing response has no timestamp"),
    LSR_11006("The licensing response timestamp is not valid"),
    /**
     * Failures while verifying the signature of the licensing response.
     */
    LSR_11011("The licensing response signature key is not valid"),
    LSR_11012("The licensing response signature algorithm is not available"),
    LSR_11013("The licensing response signature provider is not available"),
    LSR_11014("The licensing response signature could not be verified");

    /**
     * logError passes this text as an SLF4J format string, so any {} in it would be filled from
     * the params; none of the current messages contains one.
     */
    private final String message;

    PACode(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
