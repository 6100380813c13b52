package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.mapdb.RetainedMessageMapDBLocalPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the retained messages in the file retained_messages.db of the data folder, so they survive a restart.
 */
public class RetainedMessageMapDBLocalFilePersistence extends RetainedMessageMapDBLocalPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "retained_messages.db");
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
