/*
 * Serializes each ClientSessionClusterCommand with the SerializationService and sends it over the
 * JGroups channel given to the constructor, either to one node or, with a null address, to the
 * whole group. A failed send is logged and swallowed, so callers never get an exception from it.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import com.fenletor.hivemq.persistence.cluster.AbstractClusterGroupConnection;
import com.fenletor.hivemq.persistence.serializer.SerializationService;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link ClientSessionClusterConnection} based
 * on the jgroups implementation.
 *
 */
public class ClientSessionClusterConnectionImpl extends AbstractClusterGroupConnection implements ClientSessionClusterConnection {

    public static String CLIENT_SESSION_CLUSTER_NAME = "client_session_cluster";

    private final Logger log = LoggerFactory.getLogger(ClientSessionClusterConnectionImpl.class);

    private final JChannel jChannel;
    private final SerializationService serializationService;

    public ClientSessionClusterConnectionImpl(JChannel jChannel, SerializationService serializationService) {
        super(jChannel, serializationService);
        this.jChannel = jChannel;
        this.serializationService = serializationService;
    }

    @Override
    public String getClusterGroupName() {
        return CLIENT_SESSION_CLUSTER_NAME;
    }

    @Override
    public void sendCommandToAllNodes(ClientSessionClusterCommand command) {
        // Sending to a null destination is how JGroups multicasts to every member of the group.
        sendCommandToNode(null, command);
    }

    /**
     * A null address sends to all nodes.
     */
    @Override
    public void sendCommandToNode(Address address, ClientSessionClusterCommand command) {
        // The source is left null; the channel fills in its own address, which the receiver reads
        // back through msg.src().
        Message msg = new Message(address, null, serializationService.writeClassAndObject(command));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            // The command is lost for this send, and nothing retries it.
            log.warn("An exception occurred while sending a client session {} command to the cluster. ", command.getType(), e);
        }
        log.trace("Sent client session cluster {} command for client {}.", command.getType(), command.getClient());
    }
}
