/*
 * Passes every incoming-flow call unchanged to the injected local persistence and returns its
 * results as they are, so this class keeps no state and adds no checks of its own. What happens
 * for an unknown client or message id, or for a repeated addOrReplace, is decided by the local
 * store.
 */
package com.fenletor.hivemq.persistence.lwt.qos;

import com.fenletor.hivemq.persistence.local.IncomingMessageFlowLocalPersistence;
import com.fenletor.hivemq.spi.message.MessageWithID;

import javax.inject.Inject;

/**
 * Implementation of {@link com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence}
 *
 */
public class IncomingMessageFlowPersistenceImpl implements IncomingMessageFlowPersistence {

    private final IncomingMessageFlowLocalPersistence localPersistence;

    /**
     * The local store arrives through injection, so this class never creates or owns the storage
     * it forwards to.
     */
    @Inject
    IncomingMessageFlowPersistenceImpl(IncomingMessageFlowLocalPersistence localPersistence) {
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
}
