package com.fenletor.hivemq.spi.callback;

/**
 * Marker for every plugin callback. Implementations are registered in the CallbackRegistry.
 */
public interface Callback {
}
