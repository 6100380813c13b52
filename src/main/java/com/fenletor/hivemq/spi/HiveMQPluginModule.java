/*
 * Guice base module for plugins: configure() adds each configuration from the subclass's provider
 * to a multibound set of AbstractConfiguration, then calls configurePlugin for the subclass's own
 * bindings, then binds the entry point class as an eager singleton.
 */
package com.fenletor.hivemq.spi;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;

import org.apache.commons.configuration.AbstractConfiguration;

public abstract class HiveMQPluginModule extends AbstractModule {

    protected abstract Class<? extends PluginEntryPoint> entryPointClass();

    public abstract Provider<Iterable<? extends AbstractConfiguration>> getConfigurations();

    /**
     * Do not override this method! See #configurePlugin for custom guice bindings.
     */
    @Override
    protected final void configure() {
        final Multibinder<AbstractConfiguration> configurationMultibinder = Multibinder.newSetBinder(binder(), AbstractConfiguration.class);
        final Provider<Iterable<? extends AbstractConfiguration>> configurations = getConfigurations();
        // The provider's get() runs here, while the module is configured, so the configurations
        // must be available by then.
        for (final AbstractConfiguration abstractConfiguration : configurations.get()){
            configurationMultibinder.addBinding().toInstance(abstractConfiguration);
        }
        this.configurePlugin();
        // As an eager singleton, the entry point is created when the injector is built.
        this.bind(entryPointClass()).asEagerSingleton();
    }

    protected abstract void configurePlugin();
}
