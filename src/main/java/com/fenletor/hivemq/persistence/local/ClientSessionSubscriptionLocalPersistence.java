/*
 * Adds to subscription persistence a multimap from string keys to topics covering all entries,
 * plus closeDB to release storage.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionSubscriptionPersistence;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.Multimap;

public interface ClientSessionSubscriptionLocalPersistence extends ClientSessionSubscriptionPersistence {
    public Multimap<String, Topic> allEntries();

    public void closeDB();
}
