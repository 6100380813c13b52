/*
 * Interface over subscriptions, mapping client ids to Topic entries in a Guava Multimap. Because
 * Topic equality uses only the topic string, subscriptions are removed by that string.
 */
package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.Multimap;
import java.util.Set;

/**
 * Reads and changes the subscriptions of clients.
 */
public interface SubscriptionStore {

    Multimap<String, Topic> getSubscriptions();

    Set<String> getSubscribers(String topic);

    Set<Topic> getTopics(String clientID);

    void addSubscription(String clientID, Topic topic);

    void removeSubscription(String clientID, String topic);
}
