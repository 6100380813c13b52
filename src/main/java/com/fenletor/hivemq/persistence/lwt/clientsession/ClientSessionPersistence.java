package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.persistence.lookuptable.SubscriptionLookupTable;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ClientSessionPersistence {

    /**
     * Checks if a client session has been set as persistent
     *
     * @param client the client Id
     * @return true if the client session is set as persistent, else false
     */
    boolean isPersistent(String client);

    /**
     * Get the persistent timestamp for a client.
     *
     * @param client the client Id
     * @return the timestamp which was set as persistent, or absent if is not persistent.
     */
    Optional<Long> getPersistentTimeStamp(String client);

    /**
     * Setting persistent stores a timestamp for the client. Clearing it removes that timestamp.
     */
    void setPersistent(String client, boolean persistent);

    void addSubscription(String client, Topic topic);

    void addSubscriptions(String client, Topic... topic);

    void removeSubscription(String client, Topic topic);

    Collection<Topic> getSubscriptions(String client);

    void deleteAllSubscriptions(String client);

    /**
     * The timestamp is the arrival time of the message and is stored with it in the queue.
     */
    void queuePublish(String client, PUBLISH publish, long timestamp);

    long publishQueueSize(String client);

    void deleteAllQueuedPublishes(String client);

    /**
     * Removes and returns every queued message for the client in one call.
     */
    List<PUBLISH> drainPublishQueue(String client);

    /**
     * Message ids are kept per client. Resetting restarts only that client's sequence.
     */
    int nextPublishID(String client);

    void resetPublishID(String client);

    SubscriptionLookupTable getLookupTable();

    /**
     * Get all client ids wich are persistent
     * @return a set of all client ids wich was marked as persistent
     * @see com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence
     */
    Set<String> getPersistentClients();
}
