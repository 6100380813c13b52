package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.persistence.cluster.ClusterGroupConnection;

/**
 * Extends the {@link ClusterGroupConnection} and sends the message queue commands to all
 * connected nodes.
 *
 */
public interface MessageQueueClusterConnection extends ClusterGroupConnection {

    /**
     * Sends a {@link MessageQueuePutCommand} to all connected cluster nodes.
     */
    void sendCommandToAllNodes(MessageQueuePutCommand command);

    /**
     * Sends a {@link MessageQueueRemoveCommand} to all connected cluster nodes.
     */
    void sendCommandToAllNodes(MessageQueueRemoveCommand command);
}
