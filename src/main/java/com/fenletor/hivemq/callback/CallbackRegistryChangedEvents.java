/*
 * Package-private factory for the three kinds of registry change event, each an anonymous class
 * returning a fixed type and a callback collection.
 */
package com.fenletor.hivemq.callback;

import com.fenletor.hivemq.spi.callback.Callback;

import java.util.Collection;
import java.util.HashSet;

class CallbackRegistryChangedEvents {

    /**
     * The event holds the caller's collection itself rather than a copy, so later changes to it
     * show through changedCallbacks.
     */
    public static CallbackRegistryChangedEvent newRemovedCallbackEvent(final Collection<Callback> removedCallbacks) {
        return new CallbackRegistryChangedEvent() {
            @Override
            public CallbackRegistryChangedEvent.Type getType() {
                return Type.REMOVED;
            }

            @Override
            public Collection<Callback> changedCallbacks() {
                return removedCallbacks;
            }
        };
    }

    public static CallbackRegistryChangedEvent newAddedCallbackEvent(final Collection<Callback> addedCallbacks) {
        return new CallbackRegistryChangedEvent() {
            @Override
            public Type getType() {
                return Type.ADDED;
            }

            @Override
            public Collection<Callback> changedCallbacks() {
                return addedCallbacks;
            }
        };
    }

    /**
     * A cleared event names no callbacks; every call to changedCallbacks builds a new, empty,
     * mutable set.
     */
    public static CallbackRegistryChangedEvent newClearedCallbackEvent() {
        return new CallbackRegistryChangedEvent() {
            @Override
            public Type getType() {
                return Type.CLEARED;
            }

            @Override
            public Collection<Callback> changedCallbacks() {
                return new HashSet<Callback>();
            }
        };
    }
}
