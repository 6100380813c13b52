/*
 * Provides the local MapDB persistence for LWT entries. The internal memory-mode flag selects the
 * in-memory or file-backed variant, and a new instance is built each time get runs.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.mapdb.LWTMapDBLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.LWTMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.LWTMapDBLocalMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

public class LWTMapDBLocalProvider implements Provider<LWTMapDBLocalPersistence> {

    private final Internal config;

    @Inject
    LWTMapDBLocalProvider(Configurations configurations) {
        // Only the internal configuration is needed, since the flag it holds drives the choice in
        // get.
        this.config = configurations.internal();
    }


    @Override
    public LWTMapDBLocalPersistence get() {
        // In memory mode the in-memory variant is returned; otherwise the file variant is
        // returned.
        if(config.isMemoryMode()) {
            return new LWTMapDBLocalMemoryPersistence();
        } else {
            return new LWTMapDBLocalFilePersistence();
        }
    }
}
