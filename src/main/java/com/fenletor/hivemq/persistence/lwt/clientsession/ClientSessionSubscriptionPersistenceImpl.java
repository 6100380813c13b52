/*
 * Keeps each client's subscriptions in three places: a local store, a cluster store used only when
 * clustering is enabled, and a lookup table that indexes topic strings by client. Mutations go to
 * the cluster first and then update the local store and the lookup table, while reads come only
 * from the local store. At warm-up the lookup table is rebuilt from every locally stored
 * subscription, so it starts out matching the store.
 */
package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.ClientSessionSubscriptionClusterPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTable;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.Multimap;
import com.netflix.governator.annotations.WarmUp;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class ClientSessionSubscriptionPersistenceImpl implements ClientSessionSubscriptionPersistence {

    private final ClientSessionSubscriptionLocalPersistence localPersistence;
    private final ClientSessionSubscriptionClusterPersistence clusterPersistence;
    private final ModifiableSubscriptionLookupTable subscriptionLookupTable;
    private final Configurations configurations;

    @Inject
    ClientSessionSubscriptionPersistenceImpl(ClientSessionSubscriptionLocalPersistence localPersistence, ClientSessionSubscriptionClusterPersistence clusterPersistence, ModifiableSubscriptionLookupTable subscriptionLookupTable, Configurations configurations) {
        this.localPersistence = localPersistence;
        this.clusterPersistence = clusterPersistence;
        this.subscriptionLookupTable = subscriptionLookupTable;
        this.configurations = configurations;
    }

    /**
     * Runs at the warm-up stage marked by the WarmUp annotation. Iterating the multimap entries
     * yields one call per client-topic pair, so a client with three stored topics adds three
     * lookup entries.
     */
    @WarmUp
    public void warmUp() {
        Multimap<String, Topic> stringTopicMultimap = localPersistence.allEntries();
        for (Map.Entry<String, Topic> stringTopicEntry : stringTopicMultimap.entries()) {
            subscriptionLookupTable.addSubscription(stringTopicEntry.getKey(), stringTopicEntry.getValue().getTopic());
        }
    }

    @Override
    public void addSubscription(String client, Topic topic) {
        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.addSubscription(client, topic);
        }

        localPersistence.addSubscription(client, topic);
        // The lookup table gets the topic string, while the stores keep the full Topic.
        subscriptionLookupTable.addSubscription(client, topic.getTopic());
    }

    @Override
    public void addSubscriptions(String client, Topic... topics) {
        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.addSubscriptions(client, topics);
        }

        localPersistence.addSubscriptions(client, topics);

        // Topics go into the lookup table one by one after the bulk local write; an empty varargs
        // array skips the loop.
        for (Topic topic : topics) {
            subscriptionLookupTable.addSubscription(client, topic.getTopic());
        }
    }

    @Override
    public Set<Topic> getSubscriptions(String client) {
        return localPersistence.getSubscriptions(client);
    }

    @Override
    public int removeAll(String client) {

        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.removeAll(client);
        }

        // The lookup table drops the client before the local removal. The local store's return
        // value, its removal count, is passed back to the caller.
        subscriptionLookupTable.removeClient(client);
        return localPersistence.removeAll(client);
    }

    @Override
    public void remove(String client, Topic topic) {

        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.remove(client, topic);
        }

        // The lookup entry is removed before the local record for the same client and topic
        // string.
        subscriptionLookupTable.removeSubscription(client, topic.getTopic());
        localPersistence.remove(client, topic);
    }
}
