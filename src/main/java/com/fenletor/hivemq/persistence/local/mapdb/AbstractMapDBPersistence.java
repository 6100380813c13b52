/*
 * Keeps one named MapDB B-tree map inside a database supplied by the subclass and exposes it as a
 * generic key-value store. Construction opens the map, or reuses an existing one, with the
 * subclass's name and serializers. Every put, remove and clear commits the database straight away.
 * closeDB closes the database only if it is still open; otherwise it just logs.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.LocalPersistence;
import com.google.common.base.Optional;

import java.util.Set;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMapDBPersistence<T, X> implements LocalPersistence<T, X>{
    private static final Logger log = LoggerFactory.getLogger(AbstractMapDBPersistence.class);

    private BTreeMap<T, X> map;

    /**
     * This runs before the constructor body and before any subclass field initialisers, so
     * createDB, getDBName and the serializer methods cannot rely on subclass fields.
     */
    private DB db = createDB();

    public abstract DB createDB();

    public abstract String getDBName();

    public abstract BTreeKeySerializer<T> keySerializer();

    public abstract Serializer<X> valueSerializer();

    protected AbstractMapDBPersistence() {
        // makeOrGet reopens a map already stored under this name instead of replacing it.
        this.map = db.createTreeMap(getDBName())
                .keySerializer(keySerializer())
                .valueSerializer(valueSerializer())
                .makeOrGet();
    }

    @Override
    public void closeDB(){
        if(!db.isClosed()){
            db.close();
        }else{
            log.trace("Tried to close a db, but it was already closed.");
        }
    }

    @Override
    public Optional<X> get(T key) {
        return Optional.fromNullable(map.get(key));
    }

    @Override
    public void persist(T key, X value) {
        map.put(key, value);
        db.commit();
    }

    @Override
    public Optional<X> remove(T key) {
        X removed = map.remove(key);
        db.commit();
        return Optional.fromNullable(removed);
    }

    @Override
    public long size() {
        return map.sizeLong();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        map.clear();
        db.commit();
    }

    @Override
    public boolean contains(T key) {
        return map.containsKey(key);
    }

    @Override
    public Set<T> keys() {
        // This is the map's live key view, not a copy, so later writes show through it.
        return map.keySet();
    }
}
