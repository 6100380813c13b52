/*
 * Keeps the plugin callbacks in a copy-on-write list, so callers can read them without locking
 * while other threads add or remove callbacks. getCallbacks filters that list by type and keeps
 * the order in which callbacks were added. addCallback ignores a callback that is already present,
 * and removeCallback ignores one that is missing; each fires an event only when the list actually
 * changed. removeAllCallbacks always fires a cleared event, even when the registry was already
 * empty. Listeners are called on the caller's thread after the list has changed.
 */
package com.fenletor.hivemq.callback;

import com.fenletor.hivemq.spi.callback.Callback;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe registry of the plugin callbacks. Callbacks are kept in the order they were added;
 * a callback implementing several callback types is returned for each of them. Every change is
 * reported to the registered {@link CallbackRegistryChangedListener}s.
 */
public class HiveMQCallbackRegistry implements CallbackRegistry {

    /**
     * Copy-on-write means each loop works on a snapshot, so a callback added or removed during a
     * loop never causes a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final List<CallbackRegistryChangedListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Callback> List<T> getCallbacks(final Class<T> callbackClass) {
        // A new list is built on every call, so the caller may change it freely; it is empty when
        // no callback matches.
        final List<T> result = new ArrayList<>();
        for (final Callback callback : callbacks) {
            if (callbackClass.isInstance(callback)) {
                result.add(callbackClass.cast(callback));
            }
        }
        return result;
    }

    @Override
    public Set<Callback> getAllCallbacks() {
        // addIfAbsent keeps duplicates out of the list, so the set loses nothing, and ImmutableSet
        // keeps the order in which callbacks were added.
        return ImmutableSet.copyOf(callbacks);
    }

    @Override
    public void addCallback(final Callback callback) {
        // addIfAbsent compares with equals, so adding the same callback a second time leaves the
        // list unchanged and fires nothing.
        if (callbacks.addIfAbsent(callback)) {
            fire(CallbackRegistryChangedEvents.newAddedCallbackEvent(Collections.singletonList(callback)));
        }
    }

    @Override
    public void removeCallback(final Callback callback) {
        if (callbacks.remove(callback)) {
            fire(CallbackRegistryChangedEvents.newRemovedCallbackEvent(Collections.singletonList(callback)));
        }
    }

    @Override
    public void removeAllCallbacks() {
        callbacks.clear();
        // Fires even when nothing was removed, so listeners cannot tell an empty clear from a real
        // one.
        fire(CallbackRegistryChangedEvents.newClearedCallbackEvent());
    }

    public void addChangedListener(final CallbackRegistryChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run in the order they were added; an exception from one reaches the caller of the
     * changing method and the listeners after it are not called.
     */
    private void fire(final CallbackRegistryChangedEvent event) {
        for (final CallbackRegistryChangedListener listener : listeners) {
            listener.notify(event);
        }
    }
}
