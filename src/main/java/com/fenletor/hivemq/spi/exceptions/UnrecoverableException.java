package com.fenletor.hivemq.spi.exceptions;

/**
 * Ends the broker. The stack trace is logged only if showException is set.
 */
public class UnrecoverableException extends RuntimeException {

    private final boolean showException;

    public UnrecoverableException() {
        this(true);
    }

    public UnrecoverableException(final boolean showException) {
        this.showException = showException;
    }

    public boolean isShowException() {
        return showException;
    }
}
