/*
 * Observer interface whose notify receives a callback registry change event.
 */
package com.fenletor.hivemq.callback;

public interface CallbackRegistryChangedListener {

    void notify(CallbackRegistryChangedEvent changedEvent);
}
