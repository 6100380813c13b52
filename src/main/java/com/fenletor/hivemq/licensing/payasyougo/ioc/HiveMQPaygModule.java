/*
 * Guice module that wires pay-as-you-go reporting. It installs the scheduler module and binds
 * services and the client handler as singletons. It registers the executors, preference node,
 * event bus, public key, JSON mapper and server URI under the PayAsYouGo qualifier, so they stay
 * apart from unqualified bindings of the same types. StartPaygUsageReporting is bound eagerly, so
 * creating the injector builds it and everything it injects at once.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.limitations.LicensingConnectionLimiter;
import com.fenletor.hivemq.licensing.payasyougo.StartPaygUsageReporting;
import com.fenletor.hivemq.licensing.payasyougo.client.HttpPaygResponseClientHandler;
import com.fenletor.hivemq.licensing.payasyougo.ioc.scheduler.PaygSchedulerModule;
import com.fenletor.hivemq.licensing.payasyougo.service.PaygService;
import com.fenletor.hivemq.licensing.payasyougo.service.PaygServiceImpl;
import com.fenletor.hivemq.licensing.payasyougo.service.pricecategory.PriceCategoryService;
import com.fenletor.hivemq.licensing.util.MacAddressService;
import com.fenletor.hivemq.licensing.util.MacAddressServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.net.URI;
import java.security.PublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.prefs.Preferences;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveMQPaygModule extends AbstractModule {

    private static final Logger log = LoggerFactory.getLogger(HiveMQPaygModule.class);


    @Override
    protected void configure() {

        install(new PaygSchedulerModule());

        bind(PaygService.class).to(PaygServiceImpl.class).in(Singleton.class);
        // Binding a concrete class to itself in Singleton scope makes Guice build it from its own
        // injectable constructor and share that one instance.
        bind(PriceCategoryService.class).in(Singleton.class);

        /**
         *  Executor service to send the requests. 3 Threads will handle it.
         */
        bind(ListeningExecutorService.class).annotatedWith(PayAsYouGo.class).toInstance(MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3)));

        // Reporting state is kept under a "hivemqPayg" node of the current user's preference tree,
        // so it outlives the process.
        bind(Preferences.class).annotatedWith(PayAsYouGo.class).toInstance(Preferences.userRoot().node("hivemqPayg"));


        /**
         * Single-threaded scheduler for pay-as-you-go tasks
         */
        bind(ScheduledExecutorService.class).annotatedWith(PayAsYouGo.class).toInstance(Executors.newSingleThreadScheduledExecutor());

        bind(HttpPaygResponseClientHandler.class).in(Singleton.class);

        bind(StartPaygUsageReporting.class).asEagerSingleton();

        // Events are posted from the caller's thread but handled on a cached thread pool, so
        // subscribers run concurrently and posting does not wait for them.
        bind(EventBus.class).annotatedWith(PayAsYouGo.class).toInstance(new AsyncEventBus("PAYG Eventbus", Executors.newCachedThreadPool()));

        bind(LicensingConnectionLimiter.class).in(Singleton.class);


        // No scope is set here, so each injection of the key runs PaygPublicKeyProvider again and
        // reloads the keystore.
        bind(PublicKey.class).annotatedWith(PayAsYouGo.class).toProvider(PaygPublicKeyProvider.class);

        bind(ObjectMapper.class).annotatedWith(PayAsYouGo.class).toProvider(ObjectMapperProvider.class).in(Singleton.class);

        bind(MacAddressService.class).to(MacAddressServiceImpl.class);

        // The instance is a ListeningExecutorService but is exposed only as a plain
        // ExecutorService. It is separate from the three-thread pool bound above.
        bind(ExecutorService.class).annotatedWith(PayAsYouGo.class).toInstance(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()));
    }

    @Provides
    @Singleton
    @PayAsYouGo
    public URI paygURI(final Configurations configurations) {
        // Created once per injector from the payg.serverUri setting.
        final URI uri = URI.create(configurations.payg().getServerUri());
        log.trace("Using {} as pay-as-you-go endpoint", uri);

        return uri;
    }
}
