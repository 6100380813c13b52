/*
 * Replicates each client's subscription changes by broadcasting add, remove and remove-all
 * commands on the subscription cluster connection. Reads are not served here: getSubscriptions
 * always throws IllegalArgumentException.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionCommandType;
import com.fenletor.hivemq.spi.message.Topic;

import java.util.Set;

import javax.inject.Inject;

public class ClientSessionSubscriptionClusterPersistenceImpl implements ClientSessionSubscriptionClusterPersistence{

    private final ClientSessionSubscriptionClusterConnection clusterConnection;

    @Inject
    public ClientSessionSubscriptionClusterPersistenceImpl(ClientSessionSubscriptionClusterConnection clusterConnection) {
        this.clusterConnection = clusterConnection;
    }

    @Override
    public void addSubscription(String client, Topic topic) {
        ClientSessionSubscriptionCommandType type = ClientSessionSubscriptionCommandType.ADD;
        String topicString = topic.getTopic();
        // A topic with a null QoS is sent as QoS number 0, the same default that remove applies
        // below.
        int topicQos = 0;
        if(topic.getQoS() != null){
            topicQos = topic.getQoS().getQosNumber();
        }
        // Only the topic string and the QoS number travel in the command, not the Topic object.
        ClientSessionSubscriptionCommand command = new ClientSessionSubscriptionClusterCommand(type, client, topicString, topicQos);
        clusterConnection.sendCommandToAllNodes(command);
    }

    @Override
    public void addSubscriptions(String client, Topic... topics){
        // One broadcast per topic, in array order; an empty array sends nothing.
        for(Topic topic : topics){
            addSubscription(client, topic);
        }
    }

    @Override
    public Set<Topic> getSubscriptions(String client) {
        // Every call throws, so subscription reads have to go to the local persistence.
        throw new IllegalArgumentException("Call getSubscriptions in local persistence. The subscriptions should be fully replicated anyway.");
    }

    @Override
    public int removeAll(String client) {
        ClientSessionSubscriptionCommandType type = ClientSessionSubscriptionCommandType.REMOVE_ALL;
        // Remove-all carries a null topic and QoS 0, and the method returns 0 however many
        // subscriptions the receivers remove.
        ClientSessionSubscriptionCommand command = new ClientSessionSubscriptionClusterCommand(type, client, null, 0);
        clusterConnection.sendCommandToAllNodes(command);
        return 0;
    }

    @Override
    public void remove(String client, Topic topic){
        ClientSessionSubscriptionCommandType type = ClientSessionSubscriptionCommandType.REMOVE;
        String topicString = topic.getTopic();
        int topicQos = 0;
        if(topic.getQoS() != null){
            topicQos = topic.getQoS().getQosNumber();
        }
        ClientSessionSubscriptionCommand command = new ClientSessionSubscriptionClusterCommand(type, client, topicString, topicQos);
        clusterConnection.sendCommandToAllNodes(command);
    }

}
