/*
 * Governator bootstrap module that installs a MapConfigurationProvider built over a
 * caller-supplied key/value map as the configuration provider. The map is stored as given and
 * handed to the provider when configure runs during bootstrap.
 */
package com.fenletor.hivemq.ioc.bootstrap;

import com.fenletor.hivemq.ioc.config.MapConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;

import java.util.Map;

/**
 * Module to configure the {@link MapConfigurationProvider}
 */
public class EmbeddedConfigurationBootstrap implements BootstrapModule {

    private final Map<String, String> config;

    public EmbeddedConfigurationBootstrap(final Map<String, String> config) {
        this.config = config;
    }

    @Override
    public void configure(BootstrapBinder binder) {
        binder.bindConfigurationProvider().toInstance(new MapConfigurationProvider(config));
    }
}
