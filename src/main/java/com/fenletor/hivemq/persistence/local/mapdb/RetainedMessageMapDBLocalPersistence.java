/*
 * Keeps a history of retained messages for each topic in a MapDB B-tree keyed by (topic,
 * timestamp, removed flag). A lookup takes the topic's last entry, the one with the greatest
 * timestamp; if that entry has the removed flag, the topic counts as absent. Removal writes a
 * flagged marker with an empty payload instead of deleting anything, and persisting with an
 * explicit timestamp prunes the topic's older entries. Each write commits the database that the
 * subclass supplies.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.serialization.RetainedMessageSerializer;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.common.base.Optional;

import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple3;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RetainedMessageMapDBLocalPersistence implements RetainedMessageLocalPersistence {

    private static final Logger log = LoggerFactory.getLogger(RetainedMessageMapDBLocalPersistence.class);

    private BTreeMap<Tuple3<String, Long, Boolean>, RetainedMessage> map;

    /**
     * This is set before the constructor body runs, so createDB implementations cannot rely on
     * subclass fields.
     */
    private DB db = createDB();

    public String getDBName() {
        return "retained_messages_db";
    }

    public BTreeKeySerializer<Tuple3<String, Long, Boolean>> keySerializer() {
        return BTreeKeySerializer.TUPLE3;
    }

    public Serializer<RetainedMessage> valueSerializer() {
        return new RetainedMessageSerializer();
    }

    public abstract DB createDB();

    protected RetainedMessageMapDBLocalPersistence() {
        this.map = db
                .createTreeMap(getDBName())
                .keySerializer(keySerializer())
                .valueSerializer(valueSerializer())
                .makeOrGet();
    }

    @Override
    public Optional<RetainedMessage> get(String key) {
        Map.Entry<Tuple3<String, Long, Boolean>, RetainedMessage> entry = getEntryForTopic(key);
        if (entry == null) {
            return Optional.absent();
        }

        return Optional.of(entry.getValue());
    }

    @Override
    public void persist(String key, RetainedMessage value) {
        // Unlike the timestamped overload, this does not prune, so the topic's history grows with
        // each call.
        persist(Fun.t3(key, System.currentTimeMillis(), false), value);
    }

    @Override
    public void persist(String key, long timeStamp, RetainedMessage value) {
        persist(Fun.t3(key, timeStamp, false), value);
        // Pruning runs after the write and keeps only the topic's last key. Example: if the topic
        // already holds (t, 200, false), persisting at 100 stores (t, 100, false), and pruning
        // then deletes it, so the newer message remains.
        removeOldRetainedMessages(key);
    }

    public void persist(Tuple3<String, Long, Boolean> key, RetainedMessage value) {
        map.put(key, value);
        db.commit();
    }

    @Override
    public Optional<RetainedMessage> remove(String topic) {
        return remove(topic, System.currentTimeMillis());
    }

    @Override
    public Optional<RetainedMessage> remove(String topic, long timeStamp) {
        // The previous value is read before the marker is written, so the result is absent when
        // the topic had no message or was already removed.
        Optional<RetainedMessage> previousMessage = get(topic);
        // A marker is written even when there was no message to remove.
        persistRemoveMessage(topic, timeStamp);
        return previousMessage;
    }

    @Override
    public long size() {
        // Counts the topics whose latest entry is a message, not map entries, by scanning the
        // whole map through keys().
        return keys().size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }


    @Override
    public void clear() {
        // Deletes every message and removal marker for every topic.
        map.clear();
        db.commit();
    }

    @Override
    public void closeDB() {
        if (!db.isClosed()) {
            db.close();
        } else {
            log.trace("Tried to close retained message db, but it was already closed.");
        }
    }


    @Override
    public boolean contains(String key) {
        // Scans the whole map, so a topic whose latest entry is a marker reports false.
        return keys().contains(key);
    }


    @Override
    public Set<String> keys() {
        Set<String> keys = new HashSet<String>();

        NavigableSet<Tuple3<String, Long, Boolean>> tuples = map.keySet();
        for (Tuple3<String, Long, Boolean> tuple : tuples) {
            // get runs for every tuple, older entries and markers included. A topic with several
            // entries is checked once per entry but kept once by the set.
            if (get(tuple.a).isPresent()) {
                keys.add(tuple.a);
            }
        }

        return keys;
    }

    @Override
    public Optional<Long> getTimeStamp(String key){
        Map.Entry<Tuple3<String, Long, Boolean>, RetainedMessage> entry = getEntryForTopic(key);
        if(entry == null){
            return Optional.absent();
        }

        // Returns the timestamp of the topic's latest entry, and is absent when that entry is a
        // removal marker.
        return Optional.of(entry.getKey().b);

    }

    private void persistRemoveMessage(String topic, long timeStamp) {
        // The true flag marks this entry as a removal.
        Tuple3<String, Long, Boolean> tuple = new Tuple3<String, Long, Boolean>(topic, timeStamp, true);

        //Persist a marker entry with empty payload that flags the topic's retained message as removed.
        byte[] emptyPayload = new byte[0];
        // The marker's value is an empty payload at QoS 0; get never returns it, because flagged
        // entries count as absent.
        RetainedMessage removeMessage = new RetainedMessage(emptyPayload, QoS.valueOf(0));
        persist(tuple, removeMessage);
    }

    private ConcurrentNavigableMap<Tuple3<String, Long, Boolean>, RetainedMessage> allEntriesForTopic(String topic){
       // false sorts before true, so these bounds span both flag values for timestamps from
       // Long.MIN_VALUE up to Long.MAX_VALUE for this topic alone.
       return map.subMap(Fun.t3(topic, Long.MIN_VALUE, false),
                Fun.t3(topic, Long.MAX_VALUE, true));
    }

    // Latest entry for the topic, or null if there is none or it is a removal marker
    private Map.Entry<Tuple3<String, Long, Boolean>, RetainedMessage> getEntryForTopic(String key) {
        ConcurrentNavigableMap<Tuple3<String, Long, Boolean>, RetainedMessage> topicMap = allEntriesForTopic(key);

        if (topicMap.isEmpty()) {
            return null;
        }

        // At equal timestamps a marker (true) sorts after a message (false). Example: (t, 100,
        // false) and (t, 100, true) make the marker last, so the topic reads as removed.
        Map.Entry<Tuple3<String, Long, Boolean>, RetainedMessage> tupleEntry = topicMap.lastEntry();

        if (tupleEntry.getKey().c) {
            return null;
        }

        return tupleEntry;
    }

    private void removeOldRetainedMessages(String key) {
        ConcurrentNavigableMap<Tuple3<String, Long, Boolean>, RetainedMessage> topicMap = allEntriesForTopic(key);
        // headMap leaves out its bound, so every entry strictly older than the last key is deleted
        // and the last key stays.
        topicMap.headMap(topicMap.lastKey()).clear();
    }
}
