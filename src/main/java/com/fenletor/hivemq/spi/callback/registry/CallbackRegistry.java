package com.fenletor.hivemq.spi.callback.registry;

import com.fenletor.hivemq.spi.callback.Callback;
import java.util.List;
import java.util.Set;

/**
 * Holds the plugin callbacks. getCallbacks returns the callbacks of one type in the order they were added.
 */
public interface CallbackRegistry {

    <T extends Callback> List<T> getCallbacks(Class<T> callbackClass);

    Set<Callback> getAllCallbacks();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void removeAllCallbacks();
}
