/*
 * Maps the CONNACK return codes 0 to 5 to constants, with a lookup from the raw byte.
 */
package com.fenletor.hivemq.spi.message;

/**
 * CONNACK return codes.
 */
public enum ReturnCode {
    ACCEPTED(0),
    REFUSED_UNACCEPTABLE_PROTOCOL_VERSION(1),
    REFUSED_IDENTIFIER_REJECTED(2),
    REFUSED_SERVER_UNAVAILABLE(3),
    REFUSED_BAD_USERNAME_OR_PASSWORD(4),
    REFUSED_NOT_AUTHORIZED(5);

    private final int code;

    ReturnCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException for a code above 5
     */
    public static ReturnCode with(final byte code) {
        // Scans every constant, comparing the byte with its code: with((byte) 4) returns
        // REFUSED_BAD_USERNAME_OR_PASSWORD. Because byte is signed, a value such as (byte) 0x80,
        // which is -128, also matches nothing and throws.
        for (final ReturnCode returnCode : values()) {
            if (returnCode.code == code) {
                return returnCode;
            }
        }
        throw new IllegalArgumentException(code + " is not a valid CONNACK return code");
    }
}
