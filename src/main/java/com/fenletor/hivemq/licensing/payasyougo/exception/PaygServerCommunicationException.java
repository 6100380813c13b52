package com.fenletor.hivemq.licensing.payasyougo.exception;

/**
 * Exception to raise when the reporting to the server is not successful.
 *
 */
public class PaygServerCommunicationException extends Exception {

    /**
     * Every constructor needs a message, a cause or both; there is no empty form.
     */
    public PaygServerCommunicationException(String message) {
        super(message);
    }

    public PaygServerCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PaygServerCommunicationException(final Throwable cause) {
        super(cause);
    }
}
