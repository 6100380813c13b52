/*
 * Picks the incoming message flow store each time get is called, so every call returns a new
 * persistence object rather than a shared one.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.IncomingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.IncomingMessageFlowLocalMapDBPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.IncomingMessageFlowLocalMapDBMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Chooses the incoming message flow local persistence: an in-memory MapDB store when memory mode is
 * set, otherwise a file-backed one.
 */
public class IncomingMessageFlowMapDBLocalProvider implements Provider<IncomingMessageFlowLocalPersistence> {

    private final Internal config;

    @Inject
    IncomingMessageFlowMapDBLocalProvider(final Configurations configurations) {
        // Only the internal section is kept; memory mode is read from it on each get call, not
        // fixed at construction.
        this.config = configurations.internal();
    }

    @Override
    public IncomingMessageFlowLocalPersistence get() {
        if (config.isMemoryMode()) {
            return new IncomingMessageFlowLocalMapDBMemoryPersistence();
        } else {
            return new IncomingMessageFlowLocalMapDBPersistence();
        }
    }
}
