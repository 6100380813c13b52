package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.persistence.cluster.ClusterGroupConnection;

/**
 * Extends the {@link ClusterGroupConnection} and sends the
 * {@link RetainedMessageClusterCommand} to all connected nodes.
 *
 */
public interface RetainedMessageClusterConnection extends ClusterGroupConnection {

    /**
     * {@inheritDoc}
     */
    @Override
    void connect(String name, int timeout);

    /**
     * Sends a certain {@link RetainedMessageClusterCommand} to all connected cluster
     * nodes.
     *
     * @param retainedMessageCommand The {@link RetainedMessageClusterCommand}
     *                               which is send to all connected nodes.
     */
    void sendCommandToAllNodes(RetainedMessageCommand retainedMessageCommand);


    /**
     * {@inheritDoc}
     */
    @Override
    void close();
}
