/*
 * Immutable acknowledgement of a connect, holding a ReturnCode and whether a stored session was
 * found.
 */
package com.fenletor.hivemq.spi.message;

public class CONNACK extends Message {

    private final ReturnCode returnCode;
    private final boolean sessionPresent;

    /**
     * Shorthand that sets sessionPresent to false.
     */
    public CONNACK(final ReturnCode returnCode) {
        this(returnCode, false);
    }

    public CONNACK(final ReturnCode returnCode, final boolean sessionPresent) {
        this.returnCode = returnCode;
        this.sessionPresent = sessionPresent;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public boolean isSessionPresent() {
        return sessionPresent;
    }
}
