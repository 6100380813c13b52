package com.fenletor.hivemq.spi;

import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;

import javax.inject.Inject;

/**
 * The main class of a plugin. It is bound as an eager singleton by its HiveMQPluginModule.
 * The {@link CallbackRegistry} is injected after construction, so it is available from a
 * {@code @PostConstruct} method on, not in the constructor.
 */
public abstract class PluginEntryPoint {

    private CallbackRegistry callbackRegistry;

    @Inject
    void setCallbackRegistry(final CallbackRegistry callbackRegistry) {
        this.callbackRegistry = callbackRegistry;
    }

    /**
     * @return the registry where the plugin adds its callbacks
     */
    public CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }
}
