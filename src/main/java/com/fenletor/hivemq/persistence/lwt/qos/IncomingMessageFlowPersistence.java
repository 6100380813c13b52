package com.fenletor.hivemq.persistence.lwt.qos;

import com.fenletor.hivemq.spi.message.MessageWithID;

/**
 * This Interface represents the operations that are supported by the Persistence Layer for the incoming Message Flow
 * (QoS 2).
 *
 */
public interface IncomingMessageFlowPersistence {

    /**
     * Gets the messages for specific client and specific message id.
     *
     * @param clientId  the client id
     * @param messageId the message id
     * @return the message
     */
    MessageWithID get(String clientId, int messageId);

    /**
     * Add the message to the flow..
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
     * Deletes the entire incoming message flow for a client.
     *
     * @param clientId the client id
     */
    void delete(String clientId);
}
