/*
 * Broadcasts client-session subscription commands to every node of its JGroups group. Each command
 * is serialized with its class information, so ClientSessionSubscriptionClusterReceiver can
 * rebuild it on the other side. A failed send is only logged at debug level, so callers get no
 * sign that it failed.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

import com.fenletor.hivemq.persistence.cluster.AbstractClusterGroupConnection;
import com.fenletor.hivemq.persistence.serializer.SerializationService;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link ClientSessionSubscriptionClusterConnection} based
 * on the jgroups implementation.
 *
 */
public class ClientSessionSubscriptionClusterConnectionImpl extends AbstractClusterGroupConnection implements ClientSessionSubscriptionClusterConnection {

    /**
     * Group name this connection reports through getClusterGroupName; it differs from the
     * retained-message group's name.
     */
    public static String CLIENT_SESSION_SUBSCRIPTION_CLUSTER_NAME = "client_session_subscription_cluster";

    private final Logger log = LoggerFactory.getLogger(ClientSessionSubscriptionClusterConnectionImpl.class);

    /**
     * Kept here as well as passed to the superclass because sendCommandToAllNodes uses the channel
     * and serializer directly.
     */
    private final JChannel jChannel;
    private final SerializationService serializationService;

    public ClientSessionSubscriptionClusterConnectionImpl(JChannel jChannel, SerializationService serializationService) {
        super(jChannel, serializationService);
        this.jChannel = jChannel;
        this.serializationService = serializationService;
    }

    @Override
    public String getClusterGroupName() {
        return CLIENT_SESSION_SUBSCRIPTION_CLUSTER_NAME;
    }


    @Override
    public void sendCommandToAllNodes(ClientSessionSubscriptionCommand clientSessionSubscriptionCommand) {

        // A null destination tells JGroups to deliver the message to all group members; the
        // channel sets the source address itself.
        Message msg = new Message(null, null, serializationService.writeClassAndObject(clientSessionSubscriptionCommand));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            // The failure is logged at debug rather than warn, so it only shows when debug logging
            // is enabled, and the exception is not rethrown.
            log.debug("An exception occurred while sending a client session subscription {} command to all cluster nodes. ", clientSessionSubscriptionCommand.getType(), e);
        }
        log.trace("Sent client session subscription cluster {} command to all nodes, for client {}.",
                clientSessionSubscriptionCommand.getType(), clientSessionSubscriptionCommand.getClient());
    }

}
