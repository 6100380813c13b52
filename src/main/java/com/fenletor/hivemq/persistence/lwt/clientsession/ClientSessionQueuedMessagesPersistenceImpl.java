/*
 * Queues PUBLISH messages per client in a local store and, when the global configuration enables
 * clustering, repeats each change on a cluster store before touching the local one. Only the local
 * store supplies results: the offered message, the polled message, the size and the drained list
 * all come from it.
 */
package com.fenletor.hivemq.persistence.lwt.clientsession;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.ClientSessionQueuedMessagesClusterPersistence;
import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.spi.message.PUBLISH;

import java.util.List;

import javax.inject.Inject;

public class ClientSessionQueuedMessagesPersistenceImpl implements ClientSessionQueuedMessagesPersistence {

    private final ClientSessionQueuedMessagesLocalPersistence localPersistence;
    private final ClientSessionQueuedMessagesClusterPersistence clusterPersistence;
    private final Configurations configurations;

    @Inject
    public ClientSessionQueuedMessagesPersistenceImpl(ClientSessionQueuedMessagesLocalPersistence localPersistence, ClientSessionQueuedMessagesClusterPersistence clusterPersistence, Configurations configurations) {
        this.localPersistence = localPersistence;
        this.clusterPersistence = clusterPersistence;
        this.configurations = configurations;
    }

    @Override
    public PUBLISH offer(String client, PUBLISH publish, long timeStamp, String id) {

        // Cluster first, then local; every mutating method here uses this order.
        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.offer(client, publish, timeStamp, id);
        }

        return localPersistence.offer(client, publish, timeStamp, id);
    }

    @Override
    public PUBLISH poll(String client) {

        if (configurations.global().isClusterEnabled()) {
            // The cluster poll runs only to keep that copy in step; its return value is dropped,
            // and the local poll decides what the caller gets.
            clusterPersistence.poll(client);
        }

        return localPersistence.poll(client);
    }

    @Override
    public void remove(String client, String id, long timeStamp) {

        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.remove(client, id, timeStamp);
        }

        localPersistence.remove(client, id, timeStamp);
    }

    @Override
    public void removeAll(String client) {

        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.removeAll(client);
        }

        localPersistence.removeAll(client);
    }

    @Override
    public long size(String client) {
        // Size counts only the local queue, with no cluster call.
        return localPersistence.size(client);
    }

    @Override
    public List<PUBLISH> drainQueue(String client) {

        // Draining clears the cluster copy with removeAll, then returns the list produced by the
        // local drain.
        if (configurations.global().isClusterEnabled()) {
            clusterPersistence.removeAll(client);
        }

        return localPersistence.drainQueue(client);
    }
}
