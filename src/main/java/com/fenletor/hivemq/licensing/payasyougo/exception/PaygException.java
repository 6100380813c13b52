/*
 * Checked exception that carries either a plain message and cause, or a PACode with parameters for
 * it. Code and parameters stay null when a message-only or cause-only constructor is used, so the
 * getters wrap them in Optional and return absent in that case.
 */
package com.fenletor.hivemq.licensing.payasyougo.exception;

import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.google.common.base.Optional;

/**
 * Class to send exceptions from requests to server or from response to callers
 *
 */
public class PaygException extends Exception {
    private static final long serialVersionUID = -2415961266519086488L;
    private PACode exceptionCode;
    private Object[] codeParams;

    public PaygException(PACode exceptionCode, Object... codeParams) {
        this.exceptionCode = exceptionCode;
        this.codeParams = codeParams;
    }

    public PaygException(PACode exceptionCode, final Throwable cause, Object... codeParams) {
        super(cause);
        this.exceptionCode = exceptionCode;
        this.codeParams = codeParams;
    }

    public PaygException(String message){
        super(message);
    }

    public PaygException(final Throwable cause) {
        super(cause);
    }

    public PaygException(String message, Throwable cause) {
        super(message, cause);
    }

    public Optional<PACode> getExceptionCode() {
        return Optional.fromNullable(exceptionCode);
    }

    /**
     * Absent only when built without a code. A code constructor called with no varargs still gives
     * a present, empty array.
     */
    public Optional<Object[]> getExceptionCodeParameters() {
        return Optional.fromNullable(codeParams);
    }
}
