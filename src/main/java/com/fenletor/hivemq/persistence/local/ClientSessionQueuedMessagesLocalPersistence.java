/*
 * Extends queued-message persistence with a snapshot of every entry keyed by string, long and
 * string triples, a clear of all entries, and closeDB.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;
import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public interface ClientSessionQueuedMessagesLocalPersistence extends ClientSessionQueuedMessagesPersistence {

    public Map<ImmutableTriple<String, Long, String>, PUBLISH> getAllEntries();

    public void clear();

    public void closeDB();
}
