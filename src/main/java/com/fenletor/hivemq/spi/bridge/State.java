package com.fenletor.hivemq.spi.bridge;

/**
 * Lifecycle state of a bridge.
 */
public enum State {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    FAILURE
}
