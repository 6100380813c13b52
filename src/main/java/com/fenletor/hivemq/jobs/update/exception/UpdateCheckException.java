/*
 * Checked exception for a failed update check, carrying a message, a cause, or neither.
 */
package com.fenletor.hivemq.jobs.update.exception;

public class UpdateCheckException extends Exception {

    public UpdateCheckException() {
        super();
    }

    public UpdateCheckException(String s) {
        super(s);
    }

    public UpdateCheckException(Throwable throwable) {
        super(throwable);
    }

}
