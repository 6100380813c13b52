package com.fenletor.hivemq.persistence.lwt.qos;

import com.fenletor.hivemq.spi.message.MessageWithID;

import java.util.List;

/**
 * This Interface represents the operations that are supported by the Persistence Layer for the outgoing Message Flow
 * (QoS 1 and QoS 2).
 *
 */
public interface OutgoingMessageFlowPersistence {

    /**
     * Gets the messages for specific client and specific message id.
     *
     * @param clientId  the client id
     * @param messageId the message id
     * @return the message
     */
    MessageWithID get(String clientId, int messageId);

    /**
     * Add the message to the flow. If a message with the same message id is already presented in the queue, the
     * previous message is replaced.
     *
     * @param clientId      the client id
     * @param messageId     the message id
     * @param messageWithID the message with id
     */
    void addOrReplace(String clientId, int messageId, MessageWithID messageWithID);

    /**
     * Removes the message from the flow.
     *
     * @param clientId  the client id
     * @param messageId the message id
     * @return the message
     */
    MessageWithID remove(String clientId, int messageId);

    /**
     * Deletes the entire outgoing message flow for a client.
     *
     * @param clientId the client id
     */
    void delete(String clientId);

    /**
     * Gets the free ids in the queue
     *
     * @param client the client id
     * @return the size
     */
    int size(String client);

    /**
     * Get a list of all MessageWithID object, free the id, do not remove the message from the queue.
     *
     * @param client the client id
     * @return the messages
     */
    List<MessageWithID> drain(String client);


}
