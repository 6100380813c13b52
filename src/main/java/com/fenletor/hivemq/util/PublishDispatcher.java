package com.fenletor.hivemq.util;

import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Contains methods for sending messages to clients that a subscribed to a certain topic.
 */
public interface PublishDispatcher {

    /**
     * Main method to dispatch a message to all subscribed clients.
     *
     * @param message
     */
    void dispatch(PUBLISH message);

    /**
     * Creates a set of clients who are subscribed to that topic.
     *
     * @param topic
     * @return set of client ids with the QoS of their subscription
     */
    Set<Pair<String, QoS>> findSubscribedClients(String topic);

    /**
     * Sends the retained message to all provided clients and sets the retain
     * flag for EACH message that gets sent.
     *
     * @param clients list of clients
     * @param message the {@link com.fenletor.hivemq.spi.message.PUBLISH} message to send
     */
    void sendRetainedMessageToAllClients(PUBLISH message, Set<Pair<String, QoS>> clients);

    /**
     * Sends a prepared {@link com.fenletor.hivemq.spi.message.PUBLISH} to a single client.
     *
     * @param message   the message to send
     * @param clientId  the client id of the client
     * @param qos       the {@link com.fenletor.hivemq.spi.message.QoS} of the subscribed client
     * @param timestamp
     */
    void publishMessageToSingleClient(PUBLISH message, String clientId, QoS qos, long timestamp);

    /**
     * PUBLISH from the cluster don't need to be distributed and MUST NOT be put into the master node store
     *
     * @param msg
     * @param timestamp
     */
    void sendClusterMessageToAllClients(PUBLISH msg, long timestamp);

    /**
     * Dispatches message to all clients
     * @param msg
     * @param clientList
     */
    void sendMessageToAllClients(PUBLISH msg, Set<Pair<String, QoS>> clientList);
}
