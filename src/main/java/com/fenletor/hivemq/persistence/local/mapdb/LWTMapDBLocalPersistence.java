/*
 * Specialises the MapDB base store to a map named lwt_db that holds LWT values under string keys,
 * using MapDB's string key serializer and a new LWTSerializer for values.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.local.LWTLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.serialization.LWTSerializer;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.Serializer;

public abstract class LWTMapDBLocalPersistence extends AbstractMapDBPersistence<String, LWT> implements LWTLocalPersistence {

    @Override
    public String getDBName() {
        return "lwt_db";
    }

    @Override
    public BTreeKeySerializer<String> keySerializer() {
        return BTreeKeySerializer.STRING;
    }

    @Override
    public Serializer<LWT> valueSerializer() {
        return new LWTSerializer();
    }
}
