/*
 * Contract for buffering publishes per master cluster node, dropping them by age, and updating the
 * master set as nodes join or leave.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap;

import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.List;

public interface MasterNodeClientSessionsService {

    public void put(PUBLISH publish, long timeStamp);

    public void deleteOldMessages(final String client, final Long timestamp);

    public void deleteOldMessages(Long timestamp);

    /**
     * ownIndex is this node's position within previousView.
     */
    public void removeMasterNodeAndPersistMessages(String removedNode, List<String> previousView, int ownIndex);

    public void addNewNodeAsMaster(final List<String> nodeList);

    public void addOldNodeAsMaster(final List<String> nodeList);
}
