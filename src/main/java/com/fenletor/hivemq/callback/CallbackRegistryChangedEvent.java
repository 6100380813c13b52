/*
 * Describes one change to a callback registry: whether callbacks were added, removed or all
 * cleared, and which were affected.
 */
package com.fenletor.hivemq.callback;

import com.fenletor.hivemq.spi.callback.Callback;

import java.util.Collection;

public interface CallbackRegistryChangedEvent {

    public enum Type {
        ADDED,
        REMOVED,
        CLEARED
    }

    Type getType();

    Collection<Callback> changedCallbacks();

}
