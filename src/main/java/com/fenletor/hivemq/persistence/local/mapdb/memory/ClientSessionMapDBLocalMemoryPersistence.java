package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionMapDBLocalPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the client session timestamps in memory only; they are lost on shutdown.
 */
public class ClientSessionMapDBLocalMemoryPersistence extends ClientSessionMapDBLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
