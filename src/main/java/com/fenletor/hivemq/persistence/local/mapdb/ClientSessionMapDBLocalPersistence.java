/*
 * Specialises the MapDB base store to a map named client_session_db that holds long values under
 * string keys, using MapDB's built-in string and long serializers; subclasses still supply the
 * database.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.Serializer;

public abstract class ClientSessionMapDBLocalPersistence extends AbstractMapDBPersistence<String, Long> implements ClientSessionLocalPersistence {

    @Override
    public String getDBName() {
        return "client_session_db";
    }

    @Override
    public BTreeKeySerializer<String> keySerializer() {
        return BTreeKeySerializer.STRING;
    }

    @Override
    public Serializer<Long> valueSerializer() {
        return Serializer.LONG;
    }
}
