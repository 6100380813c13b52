package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.List;

public interface ClientSessionQueuedMessagesPersistence {

    /**
     * Offers a new publish message to a client.
     *
     * @param client        the client id
     * @param publish       the message
     * @param id            the id from the msg
     * @param timeStamp     the time stamp of the original arrive
     * @return the return message
     */
    PUBLISH offer(String client, PUBLISH publish, long timeStamp, String id);

    /**
     * Polls a queued message from the client queue
     *
     * @param client the client id
     * @return the polled PUBLISH
     */
    PUBLISH poll(String client);

    /**
     * The id is the one given to offer. Together with the timestamp it identifies one queued
     * message.
     */
    void remove(String client, String id, long timeStamp);

    void removeAll(final String client);

    long size(String client);

    /**
     * Removes and returns all queued messages for the client, leaving its queue empty.
     */
    List<PUBLISH> drainQueue(String client);
}
