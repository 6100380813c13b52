package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import com.fenletor.hivemq.persistence.cluster.ClusterGroupConnection;

import org.jgroups.Address;

/**
 * Extends the {@link ClusterGroupConnection} and sends the
 * {@link ClientSessionClusterCommand} to all or single connected nodes.
 *
 */
public interface ClientSessionClusterConnection extends ClusterGroupConnection {

    /**
     * Sends a {@link ClientSessionClusterCommand} to all connected cluster nodes.
     */
    void sendCommandToAllNodes(ClientSessionClusterCommand command);

    /**
     * Sends a {@link ClientSessionClusterCommand} to the node with the given address only.
     */
    void sendCommandToNode(Address address, ClientSessionClusterCommand command);
}
