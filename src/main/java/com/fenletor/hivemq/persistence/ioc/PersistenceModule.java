/*
 * Guice bindings for storage. Each area (last-will messages, retained messages, channels, client
 * sessions with their subscriptions and queued messages, and incoming and outgoing message flow)
 * gets a local store next to a higher-level persistence implementation. Four cluster persistence
 * interfaces follow. Every local store except the channel store comes from a provider class. Every
 * binding is Singleton-scoped, so each key maps to one shared object per injector. Guice resolves
 * keys only when it creates objects, so the order of the bind calls does not matter.
 */
package com.fenletor.hivemq.persistence.ioc;

import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistence;
import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistenceImpl;
import com.fenletor.hivemq.persistence.cluster.ClientSessionQueuedMessagesClusterPersistence;
import com.fenletor.hivemq.persistence.cluster.ClientSessionQueuedMessagesClusterPersistenceImpl;
import com.fenletor.hivemq.persistence.cluster.ClientSessionSubscriptionClusterPersistence;
import com.fenletor.hivemq.persistence.cluster.ClientSessionSubscriptionClusterPersistenceImpl;
import com.fenletor.hivemq.persistence.cluster.RetainedMessageClusterPersistence;
import com.fenletor.hivemq.persistence.cluster.RetainedMessageClusterPersistenceImpl;
import com.fenletor.hivemq.persistence.ioc.provider.local.ClientSessionMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.ClientSessionQueuedMessagesMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.ClientSessionSubscriptionMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.IncomingMessageFlowMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.LWTMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.OutgoingMessageFlowMapDBLocalProvider;
import com.fenletor.hivemq.persistence.ioc.provider.local.RetainedMessageMapDBLocalProvider;
import com.fenletor.hivemq.persistence.local.ChannelLocalPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.local.IncomingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.LWTLocalPersistence;
import com.fenletor.hivemq.persistence.local.OutgoingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.fenletor.hivemq.persistence.local.memory.ChannelInMemoryLocalPersistence;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.LWTPersistence;
import com.fenletor.hivemq.persistence.lwt.LWTPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionSubscriptionPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionSubscriptionPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistenceImpl;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistenceImpl;
import com.google.inject.AbstractModule;

import javax.inject.Singleton;

public class PersistenceModule extends AbstractModule {


    /**
     * Guice calls configure() while it builds the injector. Binding one of these keys again in
     * another installed module makes injector creation fail.
     */
    @Override
    protected void configure() {
        /**
         * Local Persistence
         */
        //last will topic and message
        bind(LWTLocalPersistence.class).toProvider(LWTMapDBLocalProvider.class).in(Singleton.class);
        // The provider binding above is Singleton-scoped, so Guice calls
        // LWTMapDBLocalProvider.get() at most once and reuses the result. The same holds for every
        // provider binding in this method.
        bind(LWTPersistence.class).to(LWTPersistenceImpl.class).in(Singleton.class);

        //retained messages
        bind(RetainedMessageLocalPersistence.class).toProvider(RetainedMessageMapDBLocalProvider.class).in(Singleton.class);
        // RetainedMessagePersistenceImpl and the other Impl classes in this method are constructed
        // by Guice. Any interface their constructors depend on must be bound in this module or in
        // another installed module, or injector creation fails.
        bind(RetainedMessagePersistence.class).to(RetainedMessagePersistenceImpl.class).in(Singleton.class);

        //channel storage
        bind(ChannelLocalPersistence.class).to(ChannelInMemoryLocalPersistence.class).in(Singleton.class);
        // Unlike the other local stores, channel storage has no provider.
        // ChannelInMemoryLocalPersistence is constructed directly by Guice, so it needs an
        // injectable constructor.
        bind(ChannelPersistence.class).to(ChannelPersistenceImpl.class).in(Singleton.class);

        //client session subscriptions
        bind(ClientSessionSubscriptionLocalPersistence.class).toProvider(ClientSessionSubscriptionMapDBLocalProvider.class).in(Singleton.class);
        // The subscription store follows the same pattern as the stores above: a provider supplies
        // the local store, and the Impl class is bound Singleton-scoped beside it.
        bind(ClientSessionSubscriptionPersistence.class).to(ClientSessionSubscriptionPersistenceImpl.class).in(Singleton.class);

        //client session messages
        bind(ClientSessionQueuedMessagesLocalPersistence.class).toProvider(ClientSessionQueuedMessagesMapDBLocalProvider.class).in(Singleton.class);
        bind(ClientSessionQueuedMessagesPersistence.class).to(ClientSessionQueuedMessagesPersistenceImpl.class).in(Singleton.class);

        //client sessions
        bind(ClientSessionLocalPersistence.class).toProvider(ClientSessionMapDBLocalProvider.class).in(Singleton.class);
        bind(ClientSessionPersistence.class).to(ClientSessionPersistenceImpl.class).in(Singleton.class);

        //message flow
        bind(IncomingMessageFlowPersistence.class).to(IncomingMessageFlowPersistenceImpl.class).in(Singleton.class);
        // This pair lists the higher-level binding before its local store, the reverse of the
        // other pairs. Guice resolves bindings only when it creates objects, so this order changes
        // nothing.
        bind(IncomingMessageFlowLocalPersistence.class).toProvider(IncomingMessageFlowMapDBLocalProvider.class).in(Singleton.class);
        bind(OutgoingMessageFlowPersistence.class).to(OutgoingMessageFlowPersistenceImpl.class).in(Singleton.class);
        // Outgoing flow mirrors incoming flow: one Singleton persistence class and one
        // provider-backed local store.
        bind(OutgoingMessageFlowLocalPersistence.class).toProvider(OutgoingMessageFlowMapDBLocalProvider.class).in(Singleton.class);

        /**
         * Cluster Persistence
         */
        bind(RetainedMessageClusterPersistence.class).to(RetainedMessageClusterPersistenceImpl.class).in(Singleton.class);
        // Cluster persistence interfaces are bound like the higher-level local ones: each goes
        // straight to a concrete implementation with no provider, in Singleton scope.
        bind(ClientSessionClusterPersistence.class).to(ClientSessionClusterPersistenceImpl.class).in(Singleton.class);
        bind(ClientSessionQueuedMessagesClusterPersistence.class).to(ClientSessionQueuedMessagesClusterPersistenceImpl.class).in(Singleton.class);
        bind(ClientSessionSubscriptionClusterPersistence.class).to(ClientSessionSubscriptionClusterPersistenceImpl.class).in(Singleton.class);

    }

}
