package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.mapdb.LWTMapDBLocalPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the last wills in memory only; they are lost on shutdown.
 */
public class LWTMapDBLocalMemoryPersistence extends LWTMapDBLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
