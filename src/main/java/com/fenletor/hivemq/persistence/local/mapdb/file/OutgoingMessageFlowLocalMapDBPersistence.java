/*
 * Supplies the file DB for the outgoing in-flight message map. The superclass calls createDB while
 * it sets its db field, before this class is constructed, so createDB uses only static helpers.
 */
package com.fenletor.hivemq.persistence.local.mapdb.file;

import com.fenletor.hivemq.persistence.local.OutgoingMessageFlowLocalPersistence;
import com.fenletor.hivemq.persistence.local.mapdb.AbstractMessageFlowMapDBPersistence;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps the outgoing in-flight messages in the file outgoing_message_flow.db of the data folder.
 */
public class OutgoingMessageFlowLocalMapDBPersistence extends AbstractMessageFlowMapDBPersistence implements OutgoingMessageFlowLocalPersistence {

    @Override
    public DB createDB() {
        final File file = new File(PathUtils.getHiveMQDataFolder(), "outgoing_message_flow.db");
        // Creates the data folder if it is missing; make then opens the file or creates it.
        file.getParentFile().mkdirs();
        return DBMaker.newFileDB(file).make();
    }
}
