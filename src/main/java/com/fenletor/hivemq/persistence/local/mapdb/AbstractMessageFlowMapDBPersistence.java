/*
 * Keeps in-flight MQTT messages per client in a MapDB tree map keyed by (client id, message id),
 * so each id holds one message and a client's entries form one contiguous key range. Subclasses
 * pick the storage through createDB, which the field initializer calls before the constructor
 * opens or creates the map. Each write commits at once.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.mapdb.serialization.MessageWithIDSerializer;
import com.fenletor.hivemq.spi.message.MessageWithID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-flight messages of one direction, keyed by (client, message id), one entry per id.
 */
public abstract class AbstractMessageFlowMapDBPersistence {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageFlowMapDBPersistence.class);

    private final BTreeMap<Tuple2<String, Integer>, MessageWithID> map;

    /**
     * createDB runs while this class's fields are initialized, before any subclass field is set,
     * so an override must not read its own instance fields.
     */
    private final DB db = createDB();

    public abstract DB createDB();

    protected AbstractMessageFlowMapDBPersistence() {
        this.map = db.createTreeMap("message_flow_db")
                .keySerializer(BTreeKeySerializer.TUPLE2)
                .valueSerializer(new MessageWithIDSerializer())
                .makeOrGet();
    }

    public MessageWithID get(final String clientId, final int messageId) {
        return map.get(Fun.t2(clientId, messageId));
    }

    public void addOrReplace(final String clientId, final int messageId, final MessageWithID messageWithID) {
        // A second put for the same pair, e.g. ("a", 7), replaces the stored message.
        map.put(Fun.t2(clientId, messageId), messageWithID);
        db.commit();
    }

    public MessageWithID remove(final String clientId, final int messageId) {
        final MessageWithID removed = map.remove(Fun.t2(clientId, messageId));
        db.commit();
        return removed;
    }

    public void delete(final String clientId) {
        // Clearing the sub-map view removes the entries from the backing map.
        getEntriesForClient(clientId).clear();
        db.commit();
    }

    public int size(final String client) {
        return getEntriesForClient(client).size();
    }

    /**
     * The client's messages in message id order; they stay stored.
     */
    public List<MessageWithID> drain(final String client) {
        // The copy stays fixed when later writes change the map.
        return new ArrayList<MessageWithID>(getEntriesForClient(client).values());
    }

    public void closeDB() {
        if (!db.isClosed()) {
            db.close();
        } else {
            log.trace("Tried to close message flow db, but it was already closed.");
        }
    }

    // null sorts below and Fun.HI above every id, so the range covers all ids of the client
    private ConcurrentNavigableMap<Tuple2<String, Integer>, MessageWithID> getEntriesForClient(final String client) {
        // For client "a" the range runs from ("a", null) to ("a", HI), so an entry such as ("ab",
        // 1) falls outside it.
        return map.subMap(Fun.t2(client, (Integer) null), (Tuple2) Fun.t2(client, Fun.HI));
    }
}
