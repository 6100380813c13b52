/*
 * Serves the subscription store interface from the client session persistence: queries go through
 * its lookup table or per-client subscription lists, and changes are passed straight to it. A null
 * client id or topic makes a query return an empty set and makes a change return without effect.
 * getSubscriptions builds an immutable snapshot of all clients from the lookup table, so later
 * changes do not show in a returned multimap.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.spi.message.Topic;
import com.fenletor.hivemq.spi.services.SubscriptionStore;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionStoreImpl implements SubscriptionStore {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionStoreImpl.class);

    private final ClientSessionPersistence clientSessionPersistence;

    @Inject
    SubscriptionStoreImpl(final ClientSessionPersistence clientSessionPersistence) {
        this.clientSessionPersistence = clientSessionPersistence;
    }

    @Override
    public Multimap<String, Topic> getSubscriptions() {
        // A set multimap keeps each client/topic pair once, so equal topics listed twice for one
        // client appear once in the result.
        final ImmutableSetMultimap.Builder<String, Topic> multimapBuilder = ImmutableSetMultimap.builder();
        Set<String> allClients = clientSessionPersistence.getLookupTable().getAllClients();

        for (String client : allClients) {
            multimapBuilder.putAll(client, clientSessionPersistence.getSubscriptions(client));
        }

        return multimapBuilder.build();
    }

    @Override
    public Set<String> getSubscribers(String topic) {
        // A null topic gets an empty set instead of being passed to the lookup table.
        if (topic == null) {
            return Collections.emptySet();
        }

        return clientSessionPersistence.getLookupTable().clientsForSubscription(topic);

    }

    @Override
    public Set<Topic> getTopics(String clientID) {
        if (clientID == null) {
            return Collections.emptySet();
        }

        // The persisted subscriptions are copied into a new HashSet, so the caller gets its own
        // mutable set and topics that are equal collapse into one entry.
        return Sets.newHashSet(clientSessionPersistence.getSubscriptions(clientID));
    }

    @Override
    public void addSubscription(String clientID, Topic topic) {
        if (clientID == null || topic == null) {
            return;
        }

        clientSessionPersistence.addSubscription(clientID, topic);
    }

    @Override
    public void removeSubscription(final String clientID, final String topic) {
        if (clientID == null || topic == null) {
            return;
        }

        // Topics are matched only by their topic string, and the loop stops at the first match, so
        // at most one subscription is removed per call.
        Collection<Topic> subscriptions = clientSessionPersistence.getSubscriptions(clientID);
        for (Topic subscription : subscriptions) {
            if (subscription.getTopic().equals(topic)) {
                clientSessionPersistence.removeSubscription(clientID, subscription);
                break;
            }
        }
    }
}
