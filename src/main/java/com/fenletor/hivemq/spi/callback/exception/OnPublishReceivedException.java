package com.fenletor.hivemq.spi.callback.exception;

/**
 * Thrown by an OnPublishReceivedCallback: the message is dropped, and the client is disconnected if asked.
 */
public class OnPublishReceivedException extends Exception {

    private final boolean disconnectClient;

    public OnPublishReceivedException(final boolean disconnectClient) {
        this.disconnectClient = disconnectClient;
    }

    public OnPublishReceivedException(final String message, final boolean disconnectClient) {
        super(message);
        this.disconnectClient = disconnectClient;
    }

    public boolean getDisconnectClient() {
        return disconnectClient;
    }
}
