/*
 * Unchecked exception without a message; the exception handler maps exactly this class internally.
 */
package com.fenletor.hivemq.rest.exceptions;

public class NotYetImplementedException extends RuntimeException {
}
