/*
 * Keeps retained messages in a local store and, when the global configuration enables clustering,
 * also sends writes and removals to a cluster store. The overloads without a timestamp stamp the
 * current wall-clock time and forward to the timestamped versions, so both paths share one write
 * order. Reads, counts and clear use only the local store.
 */
package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.RetainedMessageClusterPersistence;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.google.common.base.Optional;

import java.util.Set;

import javax.inject.Inject;

public class RetainedMessagePersistenceImpl implements RetainedMessagePersistence {

    private final RetainedMessageLocalPersistence local;
    private final RetainedMessageClusterPersistence cluster;
    private final Configurations configurations;

    @Inject
    RetainedMessagePersistenceImpl(RetainedMessageLocalPersistence local, RetainedMessageClusterPersistence cluster, Configurations configurations) {
        this.local = local;
        this.cluster = cluster;
        this.configurations = configurations;
    }

    @Override
    public Optional<RetainedMessage> get(String key) {
        return local.get(key);
    }

    @Override
    public void persist(String key, RetainedMessage value) {
        // The timestamp is taken once, so the local and cluster copies get the same value.
        long timeStamp = System.currentTimeMillis();
        persist(key, timeStamp, value);
    }

    @Override
    public void persist(String key, long timeStamp, RetainedMessage value) {
        local.persist(key, timeStamp, value);
        // The cluster flag is read on each call: the local write always happens, and the cluster
        // write only when the flag is set.
        if (configurations.global().isClusterEnabled()) {
            cluster.persist(key, timeStamp, value);
        }
    }

    @Override
    public Optional<RetainedMessage> remove(final String topic) {
        long timeStamp = System.currentTimeMillis();
        return remove(topic, timeStamp);
    }

    @Override
    public Optional<RetainedMessage> remove(final String topic, final long timeStamp) {
        // Cluster removal goes by topic alone and runs before the local removal. The caller gets
        // the local result, which is either absent or the removed message.
        if (configurations.global().isClusterEnabled()) {
            cluster.remove(topic);
        }
        return local.remove(topic, timeStamp);
    }

    @Override
    public long size() {
        return local.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        // Clears only the local store; no cluster call is made here.
        local.clear();
    }

    @Override
    public boolean contains(String key) {
        return local.contains(key);
    }

    @Override
    public Set<String> keys() {
        return local.keys();
    }
}
