package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.mapdb.ClientSessionMapDBLocalPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the client session timestamps in the file client_session.db of the data folder, so they survive a restart.
 */
public class ClientSessionMapDBLocalFilePersistence extends ClientSessionMapDBLocalPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "client_session.db");
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
