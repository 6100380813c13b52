package com.fenletor.hivemq.handler.protocol.qos;

/**
 * Hands out MQTT message ids 1, 2, ..., 65535, then starts again at 1. Id 0 is never used, since
 * MQTT forbids it.
 */
public class MessageIDCounter {

    private int current = 0;

    public synchronized int nextID() {
        current = current % 65535 + 1;
        return current;
    }

    /**
     * The same as {@link #nextID()}, under the name the session persistence calls.
     */
    public int next() {
        return nextID();
    }

    /**
     * The next id handed out is 1 again.
     */
    public synchronized void reset() {
        current = 0;
    }
}
