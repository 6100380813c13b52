package com.fenletor.hivemq.rest.exceptions;

/**
 * Should be thrown from a resource to reach the internal response handler.
 */
public class InternalNotFoundException extends RuntimeException{

	/**
	 * Message and cause are optional. It is mapped only when thrown as this exact class, not as a
	 * subclass.
	 */
	public InternalNotFoundException() {
	}

	public InternalNotFoundException(final String message) {
		super(message);
	}

	public InternalNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public InternalNotFoundException(final Throwable cause) {
		super(cause);
	}
}
