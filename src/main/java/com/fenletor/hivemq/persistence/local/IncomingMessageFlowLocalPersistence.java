/*
 * Incoming message flow persistence that can also close its backing database.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;

public interface IncomingMessageFlowLocalPersistence extends IncomingMessageFlowPersistence {

    public void closeDB();

}
