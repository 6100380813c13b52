/*
 * Chooses the local store for client-session subscriptions. When the internal configuration
 * reports memory mode, get builds an in-memory MapDB persistence, and otherwise it builds a
 * file-backed one, creating a new object on each call.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionSubscriptionMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.ClientSessionSubscriptionMapDBLocalMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

public class ClientSessionSubscriptionMapDBLocalProvider implements Provider<ClientSessionSubscriptionLocalPersistence> {

    private final Internal config;

    @Inject
    ClientSessionSubscriptionMapDBLocalProvider(Configurations configurations) {
        // The internal configuration section is captured once, and the memory-mode check against
        // it happens inside get.
        this.config = configurations.internal();
    }


    @Override
    public ClientSessionSubscriptionLocalPersistence get() {
        // A true flag keeps subscriptions in memory; false sends them to the file-based MapDB
        // store.
        if(config.isMemoryMode()) {
            return new ClientSessionSubscriptionMapDBLocalMemoryPersistence();
        } else {
            return new ClientSessionSubscriptionMapDBLocalFilePersistence();
        }
    }
}
