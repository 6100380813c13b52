package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionSubscriptionMapDBLocalPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the client session subscriptions in memory only; they are lost on shutdown.
 */
public class ClientSessionSubscriptionMapDBLocalMemoryPersistence extends ClientSessionSubscriptionMapDBLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
