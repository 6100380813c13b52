/*
 * Picks the local client-session store for injection. The memory-mode flag of the internal
 * configuration chooses between the in-memory and the file-backed MapDB persistence, and each call
 * to get constructs a new instance.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.ClientSessionLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.ClientSessionMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.ClientSessionMapDBLocalMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

public class ClientSessionMapDBLocalProvider implements Provider<ClientSessionLocalPersistence> {

    private final Internal config;

    @Inject
    ClientSessionMapDBLocalProvider(Configurations configurations) {
        // Only the internal configuration section is kept, and its flag is read again on each call
        // to get.
        this.config = configurations.internal();
    }


    @Override
    public ClientSessionLocalPersistence get() {
        // True selects the in-memory store; false selects the file-backed one.
        if(config.isMemoryMode()) {
            return new ClientSessionMapDBLocalMemoryPersistence();
        } else {
            return new ClientSessionMapDBLocalFilePersistence();
        }
    }
}
