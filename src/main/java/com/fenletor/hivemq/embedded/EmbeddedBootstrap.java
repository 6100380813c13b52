/*
 * Builds the embedded broker. Plugin module classes are loaded from the given URLs and
 * instantiated, and a Governator lifecycle injector is created from the embedded configuration
 * bootstrap, the fixed broker modules and the plugin modules. The lifecycle manager is then
 * started and the injector is handed to a new EmbeddedHiveMQ. The plugin instances are used in two
 * ways: as extra Guice modules whose own bindings are installed, and as members of a
 * HiveMQPluginModule set that EmbeddedHiveMQ later reads back. The injector is also stored in
 * InjectorHolder as soon as it is built.
 */
package com.fenletor.hivemq.embedded;

import com.fenletor.hivemq.aop.cached.MethodCacheModule;
import com.fenletor.hivemq.communication.bridge.ioc.HiveMQBridgeModule;
import com.fenletor.hivemq.communication.codec.ProtocolCodecModule;
import com.fenletor.hivemq.ioc.bootstrap.Bootstrap;
import com.fenletor.hivemq.ioc.bootstrap.EmbeddedConfigurationBootstrap;
import com.fenletor.hivemq.ioc.bootstrap.PluginBootstrap;
import com.fenletor.hivemq.ioc.modules.DefaultBindingsModule;
import com.fenletor.hivemq.ioc.modules.HiveMQModule;
import com.fenletor.hivemq.ioc.modules.PluginSchedulerModule;
import com.fenletor.hivemq.ioc.modules.SPIModule;
import com.fenletor.hivemq.ioc.modules.SecurityModule;
import com.fenletor.hivemq.jobs.update.ioc.HiveMQUpdateModule;
import com.fenletor.hivemq.licensing.payasyougo.ioc.HiveMQPaygModule;
import com.fenletor.hivemq.persistence.ioc.ClusterModule;
import com.fenletor.hivemq.persistence.ioc.LookuptableModule;
import com.fenletor.hivemq.persistence.ioc.PersistenceModule;
import com.fenletor.hivemq.persistence.ioc.SerializationModule;
import com.fenletor.hivemq.plugin.PluginLoader;
import com.fenletor.hivemq.rest.ioc.RestServiceModule;
import com.fenletor.hivemq.services.ServicesModule;
import com.fenletor.hivemq.spi.HiveMQPluginModule;
import com.fenletor.hivemq.util.InjectorHolder;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.guice.LifecycleInjectorMode;
import com.netflix.governator.guice.PostInjectorAction;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrapps the embedded HiveMQ
 */
class EmbeddedBootstrap extends Bootstrap {

    private static final Logger log = LoggerFactory.getLogger(EmbeddedBootstrap.class);

    /**
     * The properties feed the bootstrap module, so they are in place before any regular module is
     * configured. Plugin instances are created before the injector, so the same objects serve both
     * as modules and as set members.
     */
    static EmbeddedHiveMQ createEmbeddedHiveMQ(Collection<URL> pluginUrls, Map<String, String> properties) {
        // Load the plugins from the plugin system
        final Collection<Class<? extends HiveMQPluginModule>> modules = new PluginLoader().loadFromUrls(HiveMQPluginModule.class, pluginUrls);
        final List<HiveMQPluginModule> hiveMQPluginModules = PluginBootstrap.instantiateHiveMQModules(modules);

        final Injector injector = LifecycleInjector.builder().withBootstrapModule(new EmbeddedConfigurationBootstrap(properties)).withModules(new EmbeddedModule(), new HiveMQModule(), new ProtocolCodecModule(), new SecurityModule(), new DefaultBindingsModule(), new SPIModule(), new RestServiceModule(), new MethodCacheModule(), new PersistenceModule(), new SerializationModule(), new ClusterModule(), new LookuptableModule(), new ServicesModule(), new PluginSchedulerModule(), new HiveMQPaygModule(), new HiveMQBridgeModule(), new HiveMQUpdateModule(), new AbstractModule() {
            @Override
            protected void configure() {

                // EmbeddedModule declares the same set binder. Multibinder merges the
                // contributions of both modules, so the set is bound even when no plugin instance
                // is added here.
                final Multibinder<HiveMQPluginModule> hiveMQPluginModuleMultibinder = Multibinder.newSetBinder(binder(), HiveMQPluginModule.class);

                for (final HiveMQPluginModule hiveMQPluginModule : hiveMQPluginModules) {
                    hiveMQPluginModuleMultibinder.addBinding().toInstance(hiveMQPluginModule);
                }
            }
        }).withAdditionalModules(hiveMQPluginModules).ignoringAllAutoBindClasses()
                // Simulated child injectors, so method interceptors reach every just-in-time binding.
                .withMode(LifecycleInjectorMode.SIMULATED_CHILD_INJECTORS).withPostInjectorAction(new PostInjectorAction() {
            @Override
            public void call(final Injector injector) {
                // This runs inside createInjector, before the lifecycle manager is started below.
                // It places the finished injector in the injector-managed InjectorHolder, so code
                // that reaches the holder gets this injector.
                InjectorHolder holder = injector.getInstance(InjectorHolder.class);
                holder.setInjector(injector);
            }
        }).build().createInjector();
        // Started before the adapter is constructed, so EmbeddedHiveMQ pulls its instances from an
        // injector whose lifecycle is already running. The broker itself is started later through
        // EmbeddedHiveMQ.start.
        startLifecycleManager(injector);


        return new EmbeddedHiveMQ(injector);
    }


}
