/*
 * Picks the outgoing message flow store each time get is called, so every call returns a new
 * persistence object rather than a shared one.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.OutgoingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.OutgoingMessageFlowLocalMapDBPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.OutgoingMessageFlowLocalMapDBMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Chooses the outgoing message flow local persistence: an in-memory MapDB store when memory mode is
 * set, otherwise a file-backed one.
 */
public class OutgoingMessageFlowMapDBLocalProvider implements Provider<OutgoingMessageFlowLocalPersistence> {

    private final Internal config;

    @Inject
    OutgoingMessageFlowMapDBLocalProvider(final Configurations configurations) {
        // Only the internal section is kept; memory mode is read from it on each get call, not
        // fixed at construction.
        this.config = configurations.internal();
    }

    @Override
    public OutgoingMessageFlowLocalPersistence get() {
        if (config.isMemoryMode()) {
            return new OutgoingMessageFlowLocalMapDBMemoryPersistence();
        } else {
            return new OutgoingMessageFlowLocalMapDBPersistence();
        }
    }
}
