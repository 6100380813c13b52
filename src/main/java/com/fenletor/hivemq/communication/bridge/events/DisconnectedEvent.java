package com.fenletor.hivemq.communication.bridge.events;

/**
 * Callback fired after the bridge closes its remote connection.
 */
public interface DisconnectedEvent {

    /**
     * The bridge sucessfully closed a connection to the remote broker
     */

    void disconnected();
}
