package com.fenletor.hivemq.spi.callback.exception;

import com.fenletor.hivemq.spi.message.ReturnCode;

/**
 * A refused login. Checked; the String constructor is used when it is built reflectively.
 */
public class AuthenticationException extends Exception {

    private final ReturnCode returnCode;

    public AuthenticationException(final ReturnCode returnCode) {
        super(returnCode.name());
        this.returnCode = returnCode;
    }

    public AuthenticationException(final String message) {
        super(message);
        this.returnCode = ReturnCode.REFUSED_NOT_AUTHORIZED;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
