package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.spi.message.Topic;

import java.util.Set;

public interface ClientSessionSubscriptionPersistence {

    /**
     * Add a subscription for a client
     *
     * @param client  the client id
     * @param topic   the subscription
     */
    void addSubscription(String client, Topic topic);

    /**
     * Same as calling addSubscription for each topic, but each store receives the whole array in
     * one call.
     */
    void addSubscriptions(String client, Topic... topics);

    /**
     * Gets all Subscriptions from a client
     *
     * @param client the client id
     * @return the subscriptions from the client
     */
    Set<Topic> getSubscriptions(String client);

    /**
     * Removes all subscriptions for a client
     *
     * @param client the client id
     */
    int removeAll(String client);

    /**
     * Removes one subscription; the client's other subscriptions stay.
     */
    void remove(String client, Topic topic);
}
