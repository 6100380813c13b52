package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.mapdb.RetainedMessageMapDBLocalPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the retained messages in memory only; they are lost on shutdown.
 */
public class RetainedMessageMapDBLocalMemoryPersistence extends RetainedMessageMapDBLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
