/*
 * Holds six injected stores and closes each one's database with a single closeAllDBs call, in a
 * fixed order. The stores are set once in the constructor, and the service keeps no other state.
 * For the MapDB stores shown, closing an already closed database only logs, so calling closeAllDBs
 * again does no harm to them.
 */
package com.fenletor.hivemq.persistence.local.mapdb;

import com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.local.IncomingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTable;

import javax.inject.Inject;

public class PersistenceDBCloseService {

    private final ClientSessionLocalPersistence clientSessionLocalPersistence;
    private final ClientSessionSubscriptionLocalPersistence clientSessionSubscriptionLocalPersistence;
    private final RetainedMessageLocalPersistence retainedMessageLocalPersistence;
    private final ClientSessionQueuedMessagesLocalPersistence clientSessionQueuedMessagesLocalPersistence;
    private final ModifiableSubscriptionLookupTable modifiableSubscriptionLookupTable;
    private final IncomingMessageFlowLocalPersistence incomingMessageFlowLocalPersistence;

    /**
     * The injection container supplies each store, and the service keeps only the references it is
     * given.
     */
    @Inject
    public PersistenceDBCloseService(ClientSessionLocalPersistence clientSessionLocalPersistence, ClientSessionSubscriptionLocalPersistence clientSessionSubscriptionLocalPersistence, RetainedMessageLocalPersistence retainedMessageLocalPersistence, ClientSessionQueuedMessagesLocalPersistence clientSessionQueuedMessagesLocalPersistence, ModifiableSubscriptionLookupTable modifiableSubscriptionLookupTable, IncomingMessageFlowLocalPersistence incomingMessageFlowLocalPersistence) {
        this.clientSessionLocalPersistence = clientSessionLocalPersistence;
        this.clientSessionSubscriptionLocalPersistence = clientSessionSubscriptionLocalPersistence;
        this.retainedMessageLocalPersistence = retainedMessageLocalPersistence;
        this.clientSessionQueuedMessagesLocalPersistence = clientSessionQueuedMessagesLocalPersistence;
        this.modifiableSubscriptionLookupTable = modifiableSubscriptionLookupTable;
        this.incomingMessageFlowLocalPersistence = incomingMessageFlowLocalPersistence;
    }

    /**
     * The stores are closed one after another; if a closeDB call throws, the stores after it are
     * not closed, because no call is guarded. The LWT and channel stores are not in this list.
     */
    public void closeAllDBs(){
        clientSessionLocalPersistence.closeDB();
        retainedMessageLocalPersistence.closeDB();
        clientSessionSubscriptionLocalPersistence.closeDB();
        clientSessionQueuedMessagesLocalPersistence.closeDB();
        // The subscription lookup table is closed through its own closeDB, as it is not one of the
        // local persistence types.
        modifiableSubscriptionLookupTable.closeDB();
        incomingMessageFlowLocalPersistence.closeDB();
    }
}
