/*
 * Binds the service interfaces that plugins receive to broker singletons: statistics and the
 * callback registry to their implementations, and the plugin information store to itself.
 */
package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.HiveMQStatisticsImpl;
import com.fenletor.hivemq.callback.HiveMQCallbackRegistry;
import com.fenletor.hivemq.plugin.PluginInformationStore;
import com.fenletor.hivemq.spi.callback.registry.CallbackRegistry;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.google.inject.AbstractModule;

import javax.inject.Singleton;

/**
 * What plugins are given: statistics, the callback registry and the information about the plugins.
 */
public class SPIModule extends AbstractModule {

    @Override
    protected void configure() {
        // The scope belongs to the interface binding; injecting the implementation class directly
        // uses a separate binding and may yield another instance.
        bind(HiveMQStatistics.class).to(HiveMQStatisticsImpl.class).in(Singleton.class);
        bind(CallbackRegistry.class).to(HiveMQCallbackRegistry.class).in(Singleton.class);
        bind(PluginInformationStore.class).in(Singleton.class);
    }
}
