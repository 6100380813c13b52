/*
 * Guice bindings for the cluster layer. Each cluster connection interface is built by its own
 * provider class. The subscription service, the publish, client-session and message-queue
 * receivers, the client session lookup table, the cluster connection and the master-node session
 * service are bound to implementation classes. Every interface binding is Singleton-scoped, so all
 * code in one injector shares one object per interface. Two executors qualified with @Cluster are
 * bound as ready-built instances and are shared the same way.
 */
package com.fenletor.hivemq.persistence.ioc;

import com.fenletor.hivemq.communication.cluster.ClusterSubscriptionService;
import com.fenletor.hivemq.communication.cluster.ClusterSubscriptionServiceImpl;
import com.fenletor.hivemq.communication.cluster.PublishClusterConnection;
import com.fenletor.hivemq.communication.cluster.PublishClusterReceiver;
import com.fenletor.hivemq.communication.cluster.PublishClusterReceiverImpl;
import com.fenletor.hivemq.communication.cluster.provider.PublishClusterConnectionProvider;
import com.fenletor.hivemq.ioc.annotations.Cluster;
import com.fenletor.hivemq.persistence.cluster.ClusterClientSessionLookupTable;
import com.fenletor.hivemq.persistence.cluster.ClusterClientSessionLookupTableImpl;
import com.fenletor.hivemq.persistence.cluster.ClusterConnection;
import com.fenletor.hivemq.persistence.cluster.ClusterConnectionImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsService;
import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsServiceImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterReceiverImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterReceiverImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterConnection;
import com.fenletor.hivemq.persistence.ioc.provider.cluster.ClientSessionClusterConnectionProvider;
import com.fenletor.hivemq.persistence.ioc.provider.cluster.ClientSessionSubscriptionConnectionProvider;
import com.fenletor.hivemq.persistence.ioc.provider.cluster.MessageQueueClusterConnectionProvider;
import com.fenletor.hivemq.persistence.ioc.provider.cluster.RetainedMessageClusterConnectionProvider;
import com.google.inject.AbstractModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

public class ClusterModule extends AbstractModule {

    @Override
    protected void configure() {
        //cluster connections
        bind(RetainedMessageClusterConnection.class).toProvider(RetainedMessageClusterConnectionProvider.class).in(Singleton.class);
        // A provider binding in Singleton scope makes Guice call the provider's get() at most once
        // per injector and reuse that result. A provider that builds a fresh object on each call
        // still yields one shared connection.
        bind(PublishClusterConnection.class).toProvider(PublishClusterConnectionProvider.class).in(Singleton.class);
        bind(MessageQueueClusterConnection.class).toProvider(MessageQueueClusterConnectionProvider.class).in(Singleton.class);
        bind(ClientSessionClusterConnection.class).toProvider(ClientSessionClusterConnectionProvider.class).in(Singleton.class);
        bind(ClientSessionSubscriptionClusterConnection.class).toProvider(ClientSessionSubscriptionConnectionProvider.class).in(Singleton.class);


        // ClusterSubscriptionServiceImpl is constructed by Guice itself, so it needs an injectable
        // constructor, either one taking no arguments or one annotated with @Inject.
        bind(ClusterSubscriptionService.class).to(ClusterSubscriptionServiceImpl.class).in(Singleton.class);

        //receiver
        bind(PublishClusterReceiver.class).to(PublishClusterReceiverImpl.class).in(Singleton.class);
        bind(ClientSessionClusterReceiver.class).to(ClientSessionClusterReceiverImpl.class).in(Singleton.class);
        bind(MessageQueueClusterReceiver.class).to(MessageQueueClusterReceiverImpl.class).in(Singleton.class);

        bind(ClusterClientSessionLookupTable.class).to(ClusterClientSessionLookupTableImpl.class).in(Singleton.class);

        // Guice rejects a second binding for the same key when the injector is created. No other
        // installed module may also bind ClusterConnection or any other interface bound here.
        bind(ClusterConnection.class).to(ClusterConnectionImpl.class).in(Singleton.class);

        // Executors.newCachedThreadPool() runs while configure() runs, so the pool exists before
        // anything asks for it. It starts a new thread whenever no idle thread is free, so its
        // size has no upper bound. Only injection points marked @Cluster receive it; a plain
        // ExecutorService request does not match this binding.
        bind(ExecutorService.class).annotatedWith(Cluster.class).toInstance(Executors.newCachedThreadPool());

        // With a single worker thread, tasks scheduled on this @Cluster executor run one at a time
        // in order of their due time. A long-running task therefore delays every task scheduled
        // after it.
        bind(ScheduledExecutorService.class).annotatedWith(Cluster.class).toInstance(Executors.newSingleThreadScheduledExecutor());

        bind(MasterNodeClientSessionsService.class).to(MasterNodeClientSessionsServiceImpl.class).in(Singleton.class);
    }
}
