package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.IncomingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.AbstractMessageFlowMapDBPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the incoming in-flight messages in memory only; they are lost on shutdown.
 */
public class IncomingMessageFlowLocalMapDBMemoryPersistence extends AbstractMessageFlowMapDBPersistence implements IncomingMessageFlowLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
