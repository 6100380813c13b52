/*
 * Supplies the local retained-message persistence. On each call, get asks the internal
 * configuration whether memory mode is on and returns a newly built in-memory or file-backed MapDB
 * store accordingly.
 */
package com.fenletor.hivemq.persistence.ioc.provider.local;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.common.configuration.Internal;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.file.RetainedMessageMapDBLocalFilePersistence;
import com.fenletor.hivemq.persistence.local.mapdb.memory.RetainedMessageMapDBLocalMemoryPersistence;

import javax.inject.Inject;
import javax.inject.Provider;

public class RetainedMessageMapDBLocalProvider implements Provider<RetainedMessageLocalPersistence> {

    private final Internal config;

    @Inject
    RetainedMessageMapDBLocalProvider(Configurations configurations) {
        // The internal configuration is stored, and its memory-mode flag is evaluated on every
        // call to get.
        this.config = configurations.internal();
    }


    @Override
    public RetainedMessageLocalPersistence get() {
        // With memory mode on, retained messages go to the in-memory store; otherwise they go to
        // the file store.
        if(config.isMemoryMode()) {
            return new RetainedMessageMapDBLocalMemoryPersistence();
        } else {
            return new RetainedMessageMapDBLocalFilePersistence();
        }
    }
}
