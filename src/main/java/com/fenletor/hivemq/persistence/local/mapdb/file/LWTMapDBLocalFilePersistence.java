package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.mapdb.LWTMapDBLocalPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the last wills in the file lwt.db of the data folder, so they survive a restart.
 */
public class LWTMapDBLocalFilePersistence extends LWTMapDBLocalPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "lwt.db");
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
