/*
 * Stores LWT values by handing each operation to an injected LWTLocalPersistence, with no cluster
 * copy.
 */
package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.local.LWTLocalPersistence;
import com.google.common.base.Optional;

import java.util.Set;

import javax.inject.Inject;

public class LWTPersistenceImpl implements LWTPersistence {

    /**
     * Only store used; reads and writes both go here.
     */
    private final LWTLocalPersistence localPersistence;

    @Inject
    public LWTPersistenceImpl(LWTLocalPersistence localPersistence) {
        this.localPersistence = localPersistence;
    }

    @Override
    public Optional<LWT> get(String key) {
        return localPersistence.get(key);
    }

    @Override
    public void persist(String key, LWT value) {
        localPersistence.persist(key, value);
    }

    @Override
    public Optional<LWT> remove(String key) {
        return localPersistence.remove(key);
    }

    @Override
    public long size() {
        return localPersistence.size();
    }

    /**
     * Derived from size() rather than asked of the local store, so it always agrees with size(): a
     * size of 0 gives true and any positive count gives false.
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        localPersistence.clear();
    }

    @Override
    public boolean contains(String key) {
        return localPersistence.contains(key);
    }

    @Override
    public Set<String> keys() {
        return localPersistence.keys();
    }
}
