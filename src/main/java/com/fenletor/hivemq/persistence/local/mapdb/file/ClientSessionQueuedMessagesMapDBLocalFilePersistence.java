package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionQueuedMessagesMapDBPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the queued messages in the file queued_messages.db of the data folder, so they survive a restart.
 */
public class ClientSessionQueuedMessagesMapDBLocalFilePersistence extends ClientSessionQueuedMessagesMapDBPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "queued_messages.db");
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
