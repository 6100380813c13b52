package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionQueuedMessagesMapDBPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the queued messages in memory only; they are lost on shutdown.
 */
public class ClientSessionQueuedMessagesMapDBLocalMemoryPersistence extends ClientSessionQueuedMessagesMapDBPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
