package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

import com.fenletor.hivemq.persistence.cluster.ClusterGroupConnection;

/**
 * Extends the {@link ClusterGroupConnection} and sends the
 * {@link ClientSessionSubscriptionClusterCommand} to all connected nodes.
 *
 */
public interface ClientSessionSubscriptionClusterConnection extends ClusterGroupConnection {

    /**
     * {@inheritDoc}
     */
    @Override
    void connect(String name, int timeout);


    /**
     * {@inheritDoc}
     */
    @Override
    void close();


    /**
     * Sends a certain {@link ClientSessionSubscriptionClusterCommand} to all connected cluster
     * nodes.
     *
     * @param clientSessionSubscriptionCommand The {@link ClientSessionSubscriptionCommand}
     *                               which is send to all connected nodes.
     */
    void sendCommandToAllNodes(ClientSessionSubscriptionCommand clientSessionSubscriptionCommand);

}
