/*
 * Brings this node into and out of the cluster by driving five group connections together:
 * publish, retained messages, client sessions, subscriptions and message queues. connect first
 * records the node's persistent clients in the lookup table under a fresh name, then joins each
 * group under that same name. close closes the same five in the same order.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.cluster.PublishClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterConnection;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class ClusterConnectionImpl implements ClusterConnection {

    private final RetainedMessageClusterConnection retainedMessageClusterConnection;
    private final PublishClusterConnection publishClusterConnection;
    private final ClientSessionClusterConnection clientSessionClusterConnection;
    private final ClientSessionSubscriptionClusterConnection clientSessionSubscriptionClusterConnection;
    private final MessageQueueClusterConnection messageQueueClusterConnection;
    private final ClientSessionPersistence clientSessionPersistence;
    private final ClusterClientSessionLookupTable clientSessionLookupTable;
    private final Configurations configurations;

    @Inject
    public ClusterConnectionImpl(RetainedMessageClusterConnection retainedMessageClusterConnection,
                                 PublishClusterConnection publishClusterConnection,
                                 ClientSessionClusterConnection clientSessionClusterConnection,
                                 ClientSessionSubscriptionClusterConnection clientSessionSubscriptionClusterConnection,
                                 MessageQueueClusterConnection messageQueueClusterConnection,
                                 ClientSessionPersistence clientSessionPersistence,
                                 ClusterClientSessionLookupTable clientSessionLookupTable,
                                 Configurations configurations){
        this.retainedMessageClusterConnection = retainedMessageClusterConnection;
        this.publishClusterConnection = publishClusterConnection;
        this.clientSessionClusterConnection = clientSessionClusterConnection;
        this.clientSessionSubscriptionClusterConnection = clientSessionSubscriptionClusterConnection;
        this.messageQueueClusterConnection = messageQueueClusterConnection;
        this.clientSessionPersistence = clientSessionPersistence;
        this.clientSessionLookupTable = clientSessionLookupTable;
        this.configurations = configurations;
    }

    @Override
    public void connect(){
        final int timeout = configurations.internal().getClusterConnectTimeout();
        // A new random UUID is drawn on every connect, so the node appears under one name in all
        // five groups. A second connect uses a different name, while entries under the earlier
        // name stay in the table.
        final String name = UUID.randomUUID().toString();
        final Set<String> clients = clientSessionPersistence.getPersistentClients();
        // This node's own persistent clients are listed under its name before any group is joined,
        // so the table already holds them when cluster commands start arriving.
        for(String client : clients){
            clientSessionLookupTable.put(name, client);
        }
        // The groups are joined one after another in this order, and each call receives the same
        // configured timeout.
        publishClusterConnection.connect(name, timeout);
        retainedMessageClusterConnection.connect(name, timeout);
        clientSessionClusterConnection.connect(name, timeout);
        clientSessionSubscriptionClusterConnection.connect(name, timeout);
        messageQueueClusterConnection.connect(name, timeout);
    }

    @Override
    public void close(){
        // If a close call throws, the remaining connections after it are not closed.
        publishClusterConnection.close();
        retainedMessageClusterConnection.close();
        clientSessionClusterConnection.close();
        clientSessionSubscriptionClusterConnection.close();
        messageQueueClusterConnection.close();
    }
}
