/*
 * Pairs transferred state with a node-name-to-licence-id map so both are serialized as one object
 * during cluster state transfer.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.util.HashMap;

public class StateTransferWrapper<T> {
    private final T state;
    private final HashMap<String, String> licenceIds;

    public StateTransferWrapper(T state, HashMap<String, String> licenceIds) {
        this.state = state;
        this.licenceIds = licenceIds;
    }

    public T getState() {
        return state;
    }

    public HashMap<String, String> getLicenceIds() {
        return licenceIds;
    }
}
