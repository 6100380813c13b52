/*
 * Stores each client's subscriptions in one MapDB tree map, client_session_subscriptions_db,
 * opened on the DB that the subclass supplies through createDB. Keys sort by client first, so all
 * topics of a client form one contiguous key range. getEntriesForClient slices out that range for
 * reads, counts and bulk removal. Every write commits the DB before returning, so a file-backed
 * store keeps each change.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.serialization.TopicSerializer;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keys are (client, topic string), so subscribing again to a topic replaces its QoS and removal
 * ignores the QoS.
 */
public abstract class ClientSessionSubscriptionMapDBLocalPersistence implements ClientSessionSubscriptionLocalPersistence {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionSubscriptionMapDBLocalPersistence.class);

    private final BTreeMap<Tuple2<String, String>, Topic> map;

    /**
     * createDB runs before the constructor body and before any subclass fields are set.
     */
    private final DB db = createDB();

    /**
     * The file subclass opens client_session_subscriptions.db in the data folder; the memory
     * subclass opens a memory-only DB.
     */
    public abstract DB createDB();

    protected ClientSessionSubscriptionMapDBLocalPersistence() {
        // makeOrGet reuses a tree map of this name when the DB already has one, so a file store
        // reopens with the subscriptions it saved before.
        this.map = db.createTreeMap("client_session_subscriptions_db")
                .keySerializer(BTreeKeySerializer.TUPLE2)
                .valueSerializer(new TopicSerializer())
                .makeOrGet();
    }

    @Override
    public void addSubscription(final String client, final Topic topic) {
        map.put(Fun.t2(client, topic.getTopic()), topic);
        db.commit();
    }

    @Override
    public void addSubscriptions(final String client, final Topic... topics) {
        // All topics are put first and committed once at the end; an empty array still commits.
        for (Topic topic : topics) {
            map.put(Fun.t2(client, topic.getTopic()), topic);
        }
        db.commit();
    }

    @Override
    public Set<Topic> getSubscriptions(final String client) {
        // Returns a copy of the range's values, so the set does not change along with the store.
        return new HashSet<Topic>(getEntriesForClient(client).values());
    }

    @Override
    public int removeAll(final String client) {
        final ConcurrentNavigableMap<Tuple2<String, String>, Topic> entries = getEntriesForClient(client);
        // The size is taken before the range is cleared, so a client with topics a and b returns 2
        // and an unknown client returns 0.
        final int removed = entries.size();
        entries.clear();
        db.commit();
        return removed;
    }

    @Override
    public void remove(final String client, final Topic topic) {
        // Removing a topic the client does not have changes nothing, but the DB is still
        // committed.
        map.remove(Fun.t2(client, topic.getTopic()));
        db.commit();
    }

    @Override
    public Multimap<String, Topic> allEntries() {
        // A snapshot, so callers may change the store while iterating it.
        final Multimap<String, Topic> entries = HashMultimap.create();
        for (Map.Entry<Tuple2<String, String>, Topic> entry : map.entrySet()) {
            entries.put(entry.getKey().a, entry.getValue());
        }
        return entries;
    }

    @Override
    public void closeDB() {
        if (!db.isClosed()) {
            db.close();
        } else {
            log.trace("Tried to close subscription db, but it was already closed.");
        }
    }

    // null sorts below and Fun.HI above every topic, so the range covers all topics of the client
    private ConcurrentNavigableMap<Tuple2<String, String>, Topic> getEntriesForClient(final String client) {
        return map.subMap(Fun.t2(client, (String) null), (Tuple2) Fun.t2(client, Fun.HI));
    }
}
