/*
 * Forwards each outgoing-flow operation directly to the injected local persistence, passing
 * arguments through and returning its results without caching or validation. So addOrReplace,
 * remove, size and drain stay consistent with one another only through that local store, and
 * delete clears a client's entries there in one call.
 */
package com.fenletor.hivemq.persistence.lwt.qos;

import com.fenletor.hivemq.persistence.local.OutgoingMessageFlowLocalPersistence;
import com.fenletor.hivemq.spi.message.MessageWithID;

import java.util.List;

import javax.inject.Inject;

/**
 * Implementation of {@link com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence}
 *
 */
public class OutgoingMessageFlowPersistenceImpl implements OutgoingMessageFlowPersistence {

    private final OutgoingMessageFlowLocalPersistence localPersistence;

    @Inject
    OutgoingMessageFlowPersistenceImpl(OutgoingMessageFlowLocalPersistence localPersistence) {
        this.localPersistence = localPersistence;
    }

    @Override
    public MessageWithID get(String clientId, int messageId) {
        return localPersistence.get(clientId, messageId);
    }

    @Override
    public void addOrReplace(String clientId, int messageId, MessageWithID messageWithID) {
        localPersistence.addOrReplace(clientId, messageId, messageWithID);
    }

    @Override
    public MessageWithID remove(String clientId, int messageId) {
        return localPersistence.remove(clientId, messageId);
    }

    @Override
    public void delete(String clientId) {
        localPersistence.delete(clientId);
    }

    /**
     * Returns the local store's count for the client without interpreting it.
     */
    @Override
    public int size(String client) {
        return localPersistence.size(client);
    }

    /**
     * Returns the local store's list as is; whether entries stay queued and their ids are freed is
     * decided there.
     */
    @Override
    public List<MessageWithID> drain(String client) {
        return localPersistence.drain(client);
    }


}
