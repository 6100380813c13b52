/*
 * Stores queued PUBLISH messages for every client in one MapDB B-tree keyed by (client, timestamp,
 * id), so each client's messages sit together in timestamp order, with id breaking ties. The range
 * view from getEntriesForClient backs poll, removeAll, size and drainQueue, and every change
 * commits the database that the subclass supplies. getAllEntries copies the whole map into
 * commons-lang triples for callers that do not use MapDB types.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.serialization.PublishSerializer;
import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple3;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientSessionQueuedMessagesMapDBPersistence implements ClientSessionQueuedMessagesLocalPersistence  {
    private final static Logger log = LoggerFactory.getLogger(ClientSessionQueuedMessagesMapDBPersistence.class);

    private final BTreeMap<Tuple3<String, Long, String>, PUBLISH> map;

    /**
     * This is set before the constructor body runs, so createDB implementations cannot rely on
     * subclass fields.
     */
    private final DB db = createDB();

    public String getDBName() {
        return "queued_messages.db";
    }

    public BTreeKeySerializer<Tuple3<String, Long, String>> keySerializer() {
        return BTreeKeySerializer.TUPLE3;
    }

    public Serializer<PUBLISH> valueSerializer() {
        return new PublishSerializer();
    }

    public abstract DB createDB();


    protected ClientSessionQueuedMessagesMapDBPersistence() {
        this.map = db.createTreeMap(getDBName())
                .keySerializer(keySerializer())
                .valueSerializer(valueSerializer())
                .makeOrGet();
    }


    @Override
    public PUBLISH offer(String client, PUBLISH publish, long timestamp, String id) {
        // A second offer with the same client, timestamp and id replaces the earlier message
        // instead of adding another.
        map.put(new Tuple3<String, Long, String>(client, timestamp, id), publish);
        db.commit();
        return PUBLISH.copy(publish);
    }

    @Override
    public PUBLISH poll(String client) {
        // Null when the client has no entries; otherwise the smallest timestamp wins, and id
        // breaks ties. The entry is removed from the queue.
        ConcurrentNavigableMap<Tuple3<String, Long, String>, PUBLISH> clientEntries = getEntriesForClient(client);
        // pollFirstEntry on the range view also removes the entry from the backing map, so the
        // commit below saves the removal.
        Map.Entry<Tuple3<String, Long, String>, PUBLISH> firstEntry = clientEntries.pollFirstEntry();
        if(firstEntry == null){
            return null;
        }
        PUBLISH poll = firstEntry.getValue();
        // The id is set only on the object being returned, because its entry has already left the
        // map.
        poll.setMessageId(1);
        db.commit();
        return poll;
    }

    @Override
    public void remove(String client, String id, long timeStamp) {
        // Needs the exact client, timestamp and id used at offer time; if any part differs,
        // nothing is removed.
        map.remove(new Tuple3<String, Long, String>(client, timeStamp, id));
        db.commit();
    }

    @Override
    public void removeAll(String client) {
        // Clearing the range view deletes only this client's entries, and other clients' queues
        // are left alone.
        getEntriesForClient(client).clear();
        db.commit();
    }

    @Override
    public long size(String client) {
        // values().size() gives an int, which is widened to the long return type.
        return getEntriesForClient(client).values().size();
    }

    @Override
    public List<PUBLISH> drainQueue(String client) {
        ConcurrentNavigableMap<Tuple3<String, Long, String>, PUBLISH> clientEntries = getEntriesForClient(client);

        // The values are copied in key order before clearing, because a values view would be empty
        // once the range is cleared.
        List<PUBLISH> publishes = new ArrayList<PUBLISH>(clientEntries.values());
        clientEntries.clear();

        for (PUBLISH publish : publishes) {
            // Each drained message gets id 1, the same as poll gives a single message.
            publish.setMessageId(1);
        }

        db.commit();

        return Collections.unmodifiableList(publishes);
    }

    @Override
    public Map<ImmutableTriple<String, Long, String>, PUBLISH> getAllEntries(){
        Map<ImmutableTriple<String, Long, String>, PUBLISH> result = new HashMap<ImmutableTriple<String, Long, String>, PUBLISH>();
        // Each MapDB tuple becomes an ImmutableTriple with the same three parts. Later additions
        // to or removals from the queue do not change the returned map.
        for(Tuple3<String, Long, String> tuple : map.keySet()){
            result.put(new ImmutableTriple<String, Long, String>(tuple.a, tuple.b, tuple.c), map.get(tuple));
        }

        return Collections.unmodifiableMap(result);
    }

    @Override
    public void clear() {
        // Unlike removeAll, this empties the queues of all clients.
        map.clear();
        db.commit();
    }

    @Override
    public void closeDB(){
        // A second call only writes a trace log.
        if(!db.isClosed()) {
            db.close();
        }else{
            log.trace("Tried to close message queue db, but it was already closed.");
        }
    }

    // All entries of the client, ordered by timestamp and id
    private ConcurrentNavigableMap<Tuple3<String, Long, String>,PUBLISH>
            getEntriesForClient(String client) {

        // In MapDB tuple comparison null sorts below any value and Fun.HI above any value, so
        // these bounds take in all timestamps and ids of this client and nothing of another
        // client. The raw Tuple3 cast lets Fun.HI stand in for the Long and String parts.
        return map.subMap(Fun.t3(client, (Long)null, (String)null),
                (Tuple3) Fun.t3(client, Fun.HI, Fun.HI));
    }
}
