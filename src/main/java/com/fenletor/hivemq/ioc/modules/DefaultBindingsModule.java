/*
 * Gives the Configurations aggregate, every configuration section and the shared broker services
 * singleton scope, so all classes injecting one of them within an injector get the same instance.
 * Each injector still builds its own instances, so two brokers in one JVM do not share them.
 */
package com.fenletor.hivemq.ioc.modules;

import com.fenletor.hivemq.common.configuration.Bridge;
import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Global;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.common.configuration.MQTT;
import com.fenletor.hivemq.common.configuration.Meta;
import com.fenletor.hivemq.common.configuration.Monitoring;
import com.fenletor.hivemq.common.configuration.PAYG;
import com.fenletor.hivemq.common.configuration.Plugin;
import com.fenletor.hivemq.common.configuration.SSL;
import com.fenletor.hivemq.common.configuration.Throttling;
import com.fenletor.hivemq.common.configuration.Websockets;
import com.fenletor.hivemq.handler.statistics.connections.MQTTConnectionCounter;
import com.fenletor.hivemq.util.PublishDispatcher;
import com.fenletor.hivemq.util.PublishDispatcherImpl;
import com.google.inject.AbstractModule;

import javax.inject.Singleton;

/**
 * The configuration sections, each one instance, and the shared broker internals.
 */
public class DefaultBindingsModule extends AbstractModule {

    @Override
    protected void configure() {
        // The order of these bindings has no effect; Guice resolves the dependencies between
        // sections itself.
        bind(Configurations.class).in(Singleton.class);
        bind(Global.class).in(Singleton.class);
        bind(SSL.class).in(Singleton.class);
        bind(Meta.class).in(Singleton.class);
        bind(Throttling.class).in(Singleton.class);
        bind(Internal.class).in(Singleton.class);
        bind(Monitoring.class).in(Singleton.class);
        bind(Websockets.class).in(Singleton.class);
        bind(Plugin.class).in(Singleton.class);
        bind(Bridge.class).in(Singleton.class);
        bind(MQTT.class).in(Singleton.class);
        bind(PAYG.class).in(Singleton.class);

        bind(PublishDispatcherImpl.class).in(Singleton.class);
        // The implementation is scoped by its own binding and the interface is linked to it, so
        // code injecting PublishDispatcher and code injecting PublishDispatcherImpl share one
        // instance. Scoping only the interface binding could give the class a second, separate
        // instance.
        bind(PublishDispatcher.class).to(PublishDispatcherImpl.class);
        bind(MQTTConnectionCounter.class).in(Singleton.class);
    }
}
