package com.fenletor.hivemq.rest.ioc;

import com.fenletor.hivemq.rest.NettyRESTServer;
import com.fenletor.hivemq.rest.invoke.param.registry.ParamConverterProviderRegistry;
import com.fenletor.hivemq.rest.ioc.annotations.REST;
import com.fenletor.hivemq.rest.messagebodyproviders.registry.MessageBodyProviderRegistry;
import com.fenletor.hivemq.rest.routing.RoutingInformationStore;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;

/**
 * Module for the REST server plugins start through the RESTService. <br />
 *
 * <b>Binds:</b> <br/>
 * <ul>
 *     <li>{@link NettyRESTServer} as singleton</li>
 *     <li>{@link REST} {@link ChannelGroup} to one {@link DefaultChannelGroup}</li>
 *     <li>{@link RoutingInformationStore}, {@link MessageBodyProviderRegistry} and
 *     {@link ParamConverterProviderRegistry} as singletons</li>
 * </ul>
 */
public class RestServiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(NettyRESTServer.class).in(Singleton.class);
        bind(ChannelGroup.class).annotatedWith(REST.class).toInstance(new DefaultChannelGroup("rest-channels"));
        // Registering resources writes these and routing requests reads them, so both need the same instances.
        bind(RoutingInformationStore.class).in(Singleton.class);
        bind(MessageBodyProviderRegistry.class).in(Singleton.class);
        bind(ParamConverterProviderRegistry.class).in(Singleton.class);
    }
}
