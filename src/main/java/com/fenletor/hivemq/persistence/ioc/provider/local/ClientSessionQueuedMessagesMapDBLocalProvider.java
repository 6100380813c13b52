/*
 * Supplies the local persistence for queued client-session messages. get reads the memory-mode
 * flag from the internal configuration on every call and returns a fresh MapDB store, either held
 * in memory or backed by files.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionQueuedMessagesMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.ClientSessionQueuedMessagesMapDBLocalMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

public class ClientSessionQueuedMessagesMapDBLocalProvider implements Provider<ClientSessionQueuedMessagesLocalPersistence> {

    private final Internal config;

    @Inject
    ClientSessionQueuedMessagesMapDBLocalProvider(Configurations configurations) {
        // Only the internal configuration is retained here, because the memory-mode decision needs
        // nothing else.
        this.config = configurations.internal();
    }


    @Override
    public ClientSessionQueuedMessagesLocalPersistence get() {
        // Memory mode yields the in-memory MapDB store; any other setting falls through to the
        // file store.
        if(config.isMemoryMode()) {
            return new ClientSessionQueuedMessagesMapDBLocalMemoryPersistence();
        } else {
            return new ClientSessionQueuedMessagesMapDBLocalFilePersistence();
        }
    }
}
