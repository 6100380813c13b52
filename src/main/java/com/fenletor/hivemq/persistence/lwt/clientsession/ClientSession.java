/*
 * Immutable pair of flags, set once in the constructor, telling whether a client session is
 * persistent and whether it is a bridge.
 */
package com.fenletor.hivemq.persistence.lwt.clientsession;

public class ClientSession {

    private final boolean persistent;
    private final boolean bridge;

    public ClientSession(boolean persistent, boolean bridge) {
        this.persistent = persistent;
        this.bridge = bridge;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isBridge() {
        return bridge;
    }
}
