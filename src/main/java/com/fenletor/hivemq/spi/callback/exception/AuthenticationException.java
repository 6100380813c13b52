package com.fenletor.hivemq.spi.callback.exception;

import com.fenletor.hivemq.spi.message.ReturnCode;

/**
 * A refused login. Checked; the Throwable constructor is used when it is rebuilt reflectively around
 * a callback's own exception, whose code it keeps.
 */
public class AuthenticationException extends Exception {

    private final ReturnCode returnCode;

    public AuthenticationException(final ReturnCode returnCode) {
        super(returnCode.name());
        this.returnCode = returnCode;
    }

    public AuthenticationException(final Throwable cause) {
        super(cause);
        this.returnCode = cause instanceof AuthenticationException
                ? ((AuthenticationException) cause).getReturnCode() : ReturnCode.REFUSED_NOT_AUTHORIZED;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
