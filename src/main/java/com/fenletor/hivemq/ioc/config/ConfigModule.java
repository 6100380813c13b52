/*
 * Lets plugin modules contribute Apache Commons configurations through a Guice multibinder and
 * merges them into the Archaius configuration while the injector is built. The eager
 * PluginConfigurations receives the bound set and adds each element to the composite configuration
 * that ConfigurationManager holds.
 */
package com.fenletor.hivemq.ioc.config;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;

import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares the set of plugin configurations (empty without plugins) and adds each of them to the
 * Archaius configuration, where plugins read their settings from.
 */
public class ConfigModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(ConfigModule.class);

    @Override
    protected void configure() {
        // Declaring the set binder makes Set<AbstractConfiguration> injectable even when no module
        // adds to it; without it the constructor below could not be injected.
        Multibinder.newSetBinder(binder(), AbstractConfiguration.class);
        // Eager, so the merge runs when the injector is created, without any class having to
        // request this object.
        bind(PluginConfigurations.class).asEagerSingleton();
    }

    static class PluginConfigurations {

        @Inject
        PluginConfigurations(final Set<AbstractConfiguration> configurations) {
            if (configurations.isEmpty()) {
                return;
            }
            final AbstractConfiguration configInstance = ConfigurationManager.getConfigInstance();
            for (final AbstractConfiguration configuration : configurations) {
                // Only a ConcurrentCompositeConfiguration can take further configurations; with
                // any other kind installed, each plugin configuration is merely logged and never
                // becomes visible.
                if (configInstance instanceof ConcurrentCompositeConfiguration) {
                    ((ConcurrentCompositeConfiguration) configInstance).addConfiguration(configuration);
                } else {
                    log.warn("Could not add plugin configuration {}", configuration);
                }
            }
        }
    }
}
