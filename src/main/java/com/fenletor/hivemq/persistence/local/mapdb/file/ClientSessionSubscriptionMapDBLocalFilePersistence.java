package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionSubscriptionMapDBLocalPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the client session subscriptions in the file client_session_subscriptions.db of the data folder, so they survive a restart.
 */
public class ClientSessionSubscriptionMapDBLocalFilePersistence extends ClientSessionSubscriptionMapDBLocalPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "client_session_subscriptions.db");
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
