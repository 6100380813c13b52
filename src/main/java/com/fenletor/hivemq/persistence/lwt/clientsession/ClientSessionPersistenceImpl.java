/*
 * Facade over per-client session state: the persistent marker with its timestamp, subscriptions,
 * queued PUBLISH messages and message-ID producers. Persistence status lives in a local store that
 * maps each client id to the time it was marked persistent, and the cluster is notified of changes
 * when clustering is enabled. Subscription and queue calls go to their own persistence objects,
 * while setPersistent keeps the subscription lookup table in step with the persistent set by
 * adding or removing the client's entries.
 */
package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.handler.protocol.qos.MessageIDProducers;
import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence;
import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTable;
import com.fenletor.hivemq.persistence.lookuptable.SubscriptionLookupTable;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class ClientSessionPersistenceImpl implements ClientSessionPersistence {

    private final ClientSessionQueuedMessagesPersistence queuedMessages;
    private final ClientSessionSubscriptionPersistence subscription;
    private final MessageIDProducers messageIDProducers;
    private final ModifiableSubscriptionLookupTable subscriptionLookupTable;
    /**
     * Maps client id to the millisecond time it was made persistent; an entry's presence is what
     * marks a client persistent.
     */
    private final ClientSessionLocalPersistence localPersistence;
    private final ClientSessionClusterPersistence clusterPersistence;
    private final Configurations configurations;


    @Inject
    public ClientSessionPersistenceImpl(ClientSessionQueuedMessagesPersistence queuedMessages, ClientSessionSubscriptionPersistence subscription, MessageIDProducers messageIDProducers, ModifiableSubscriptionLookupTable subscriptionLookupTable, ClientSessionLocalPersistence localPersistence, ClientSessionClusterPersistence clusterPersistence, Configurations configurations) {
        this.queuedMessages = queuedMessages;
        this.subscription = subscription;
        this.messageIDProducers = messageIDProducers;
        this.subscriptionLookupTable = subscriptionLookupTable;
        this.localPersistence = localPersistence;
        this.clusterPersistence = clusterPersistence;
        this.configurations = configurations;
    }

    @Override
    public boolean isPersistent(String client) {
        // A client counts as persistent exactly when the local store holds a timestamp for it; the
        // value itself is ignored here.
        Optional<Long> persistedClient = localPersistence.get(client);
        return persistedClient.isPresent();
    }

    @Override
    public Optional<Long> getPersistentTimeStamp(String client) {
        return localPersistence.get(client);
    }

    @Override
    public void setPersistent(String client, boolean persistent) {
        // Marking a client persistent notifies the cluster first, then stores the current time,
        // replacing any earlier timestamp, then adds every stored subscription of the client back
        // to the lookup table.
        if (persistent) {
            if (configurations.global().isClusterEnabled()) {
                clusterPersistence.notify(client);
            }

            localPersistence.persist(client, System.currentTimeMillis());

            addAllPersistedSubscriptionsToLookupTable(client);
        } else {
            Optional<Long> removed = localPersistence.remove(client);
            // Only a client that really had an entry triggers the cluster remove and the
            // lookup-table cleanup; unmarking an unknown client does nothing beyond the local
            // remove.
            if (removed.isPresent()) {
                if (configurations.global().isClusterEnabled()) {
                    clusterPersistence.sendRemove(client);
                }
                subscriptionLookupTable.removeClient(client);
            }
        }
    }

    @Override
    public void addSubscription(String client, Topic topic) {
        subscription.addSubscription(client, topic);
    }

    @Override
    public void addSubscriptions(String client, Topic... topics) {
        subscription.addSubscriptions(client, topics);
    }

    @Override
    public void removeSubscription(String client, Topic topic) {
        subscription.remove(client, topic);
    }

    @Override
    public Collection<Topic> getSubscriptions(String client) {
        return subscription.getSubscriptions(client);
    }

    @Override
    public void deleteAllSubscriptions(String client) {
        subscription.removeAll(client);
    }

    @Override
    public void queuePublish(String client, PUBLISH publish, long timestamp) {
        // Each queued message gets a fresh random UUID string as its id, so two offers of the same
        // PUBLISH carry different ids.
        String id = generateId();
        queuedMessages.offer(client, publish, timestamp, id);
    }

    @Override
    public long publishQueueSize(String client) {
        return queuedMessages.size(client);
    }

    @Override
    public void deleteAllQueuedPublishes(String client) {
        queuedMessages.removeAll(client);
    }

    @Override
    public List<PUBLISH> drainPublishQueue(String client) {
        return queuedMessages.drainQueue(client);
    }

    @Override
    public int nextPublishID(String client) {
        // IDs come from a per-client producer fetched on each call; resetPublishID resets that
        // same client's producer.
        return messageIDProducers.forClient(client).next();
    }

    @Override
    public void resetPublishID(String client) {
        messageIDProducers.forClient(client).reset();
    }

    @Override
    public SubscriptionLookupTable getLookupTable() {
        return subscriptionLookupTable;
    }

    @Override
    public Set<String> getPersistentClients() {
        // The persistent clients are the key set of the local timestamp store.
        return localPersistence.keys();
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Adds all persisted subscriptions of a client to {@link #subscriptionLookupTable}
     *
     * @param client the id of the client to add
     */
    private void addAllPersistedSubscriptionsToLookupTable(String client) {
        // Reads the stored subscriptions through getSubscriptions and adds each one; the lookup
        // table receives the topic's string form, not the Topic object.
        Collection<Topic> subscriptions = getSubscriptions(client);
        for (Topic topic : subscriptions) {
            subscriptionLookupTable.addSubscription(client, topic.getTopic());
        }
    }
}
