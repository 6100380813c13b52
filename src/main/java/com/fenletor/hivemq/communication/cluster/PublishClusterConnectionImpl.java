/*
 * Sends PUBLISH messages to the other members of a JGroups cluster. sendPublishToClusterNodes
 * packs the message into a PublishClusterCommand. It asks the subscription service which of the
 * members found by getNodeAddresses should get it, then unicasts the serialized command to each
 * one through sendCommand. sendCommandToAllNodes multicasts a command instead, and
 * getClusterGroupName reports the publish_cluster constant.
 */
package com.fenletor.hivemq.communication.cluster;

import com.fenletor.hivemq.persistence.cluster.AbstractClusterGroupConnection;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It holds the all necessary methods to do an PUBLISH cluster communication with other cluster nodes.
 *
 */
public class PublishClusterConnectionImpl extends AbstractClusterGroupConnection implements PublishClusterConnection {

    public static final String PUBLISH_CLUSTER_NAME = "publish_cluster";
    private final Logger log = LoggerFactory.getLogger(PublishClusterConnectionImpl.class);

    /**
     * Kept here as well as passed to the base class, because send, getView and getAddress are
     * called on it directly.
     */
    private final JChannel jChannel;
    private final SerializationService serializationService;
    private final ClusterSubscriptionService clusterSubscriptionService;

    public PublishClusterConnectionImpl(final JChannel jChannel, final SerializationService
            serializationService, final ClusterSubscriptionService clusterSubscriptionService) {
        super(jChannel, serializationService);
        this.jChannel = jChannel;
        this.serializationService = serializationService;
        this.clusterSubscriptionService = clusterSubscriptionService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendCommandToAllNodes(PublishCommand command) {
        // A null destination makes JGroups deliver the message to every member of the current
        // view. The command is written together with its class so the receiver can tell a publish
        // command from other command types.
        Message msg = new Message(null, null, serializationService.writeClassAndObject(command));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            // Send failures are only logged at debug level and not rethrown, so callers get no
            // sign of them, and the trace line below is written either way.
            log.debug("An exception occurred while sending a publish message command to all cluster nodes. ", e);
        }
        log.trace("Sent publish cluster command to all nodes, for topic {}.", command.getTopic());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendCommand(final PublishCommand command, final Address address) {
        // Same steps as the broadcast, but the destination address turns this into a unicast to
        // one member.
        Message msg = new Message(address, null, serializationService.writeClassAndObject(command));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            log.debug("An exception occurred while sending a publish message command to cluster node: {}. ", address, e);
        }
        log.trace("Sent publish cluster command to node {}, for topic {}.", address, command.getTopic());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Address> getNodeAddresses() {
        View view = jChannel.getView();
        // Exclude this node's own address
        List<Address> allClusterNodes = new ArrayList<Address>(view.getMembers());
        allClusterNodes.remove(jChannel.getAddress());
        // Copying the members into a new list leaves the view untouched. For example, view {A, B,
        // C} seen from B yields {A, C}, and a view holding only this node yields an empty set.
        return new HashSet<Address>(allClusterNodes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendPublishToClusterNodes(PUBLISH publish, long timestamp) {
        // One command is built and reused for every recipient, so all nodes get the same topic,
        // payload, QoS and the caller's timestamp.
        PublishClusterCommand command = new PublishClusterCommand(publish.getQoS(), timestamp, publish.getTopic(), publish.getPayload());
        final Set<Address> clusterNodes = clusterSubscriptionService.getClusterNodesWithSubscriptionForTopic(publish.getTopic(), getNodeAddresses());

        // An empty set means nothing is sent; with the subscription service shown, the set holds
        // every other member.
        for(Address node : clusterNodes){
            sendCommand(command, node);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClusterGroupName() {
        return PUBLISH_CLUSTER_NAME;
    }
}
