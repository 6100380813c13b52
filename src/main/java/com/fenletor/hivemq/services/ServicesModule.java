package com.fenletor.hivemq.services;

import com.fenletor.hivemq.spi.services.ClientService;
import com.fenletor.hivemq.spi.services.PublishService;
import com.fenletor.hivemq.spi.services.RESTService;
import com.fenletor.hivemq.spi.services.RetainedMessageStore;
import com.fenletor.hivemq.spi.services.SYSTopicService;
import com.fenletor.hivemq.spi.services.SubscriptionStore;
import com.google.inject.AbstractModule;

/**
 * Module for all implementations of SPI services. <br />
 *
 * <b>Binds:</b> <br/>
 * <ul>
 *     <li>{@link PublishService} to {@link PublishServiceImpl}</li>
 *     <li>{@link RetainedMessageStore} to {@link RetainedMessageStoreImpl}</li>
 *     <li>{@link SubscriptionStore} to {@link SubscriptionStoreImpl}</li>
 *     <li>{@link ClientService} to {@link ClientServiceImpl}</li>
 *     <li>{@link SYSTopicService} to {@link SYSTopicServiceImpl}</li>
 *     <li>{@link RESTService} to {@link RESTServiceImpl}</li>
 * </ul>
 */
public class ServicesModule extends AbstractModule {
    @Override
    protected void configure() {
        // Eager singletons are built when the injector is created rather than on first use, so
        // construction errors show up at startup. Each service has a single shared instance.
        bind(PublishService.class).to(PublishServiceImpl.class).asEagerSingleton();
        bind(RetainedMessageStore.class).to(RetainedMessageStoreImpl.class).asEagerSingleton();
        bind(SubscriptionStore.class).to(SubscriptionStoreImpl.class).asEagerSingleton();
        // ClientServiceImpl also implements SubjectStorage, but here it is bound only as
        // ClientService.
        bind(ClientService.class).to(ClientServiceImpl.class).asEagerSingleton();
        bind(SYSTopicService.class).to(SYSTopicServiceImpl.class).asEagerSingleton();
        bind(RESTService.class).to(RESTServiceImpl.class).asEagerSingleton();
    }
}
