package com.fenletor.hivemq.persistence.local.mapdb.memory;

import com.fenletor.hivemq.persistence.local.OutgoingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.AbstractMessageFlowMapDBPersistence;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the outgoing in-flight messages in memory only; they are lost on shutdown.
 */
public class OutgoingMessageFlowLocalMapDBMemoryPersistence extends AbstractMessageFlowMapDBPersistence implements OutgoingMessageFlowLocalPersistence {

    @Override
    public DB createDB() {
        return DBMaker.newMemoryDB().make();
    }
}
