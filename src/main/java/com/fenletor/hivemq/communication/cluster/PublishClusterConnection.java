package com.fenletor.hivemq.communication.cluster;

import com.fenletor.hivemq.persistence.cluster.ClusterGroupConnection;
import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.Set;

import org.jgroups.Address;

/**
 * This is the connection interface for the jgroups cluster connection for PUBLISH distribution.
 */
public interface PublishClusterConnection extends ClusterGroupConnection{

    /**
     * {@inheritDoc}
     */
    @Override
    void connect(final String name, final int timeout);

    /**
     * {@inheritDoc}
     */
    @Override
    void close();

    /**
     * Broadcast a command to all nodes.
     *
     * @param command the {@code PublishCommand} which is send to all cluster nodes.
     */
    void sendCommandToAllNodes(final PublishCommand command);

    /**
     * Sends a command to the given jgroups {@code Address} directly.
     *
     * @param command the {@code PublishCommand} which is send to the given address.
     * @param address Where the command should be send to.
     *
     * @see PublishCommand
     * @see org.jgroups.Address
     */
    void sendCommand(final PublishCommand command, final Address address);

    /**
     * This method returns the jgroups {@link org.jgroups.Address} from all other cluster nodes
     *
     * @return set of cluster node addresses.
     */
    Set<Address> getNodeAddresses();

    /**
     * Publish a new message to other cluster nodes.
     *
     * @param publish the published message.
     * @param timestamp the shared timestamp of the message
     */
    void sendPublishToClusterNodes(PUBLISH publish, long timestamp);

}
