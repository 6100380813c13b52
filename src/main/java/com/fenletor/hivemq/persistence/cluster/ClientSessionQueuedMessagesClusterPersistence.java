/*
 * Cluster-specific type for the queued-messages persistence contract, adding no members.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionQueuedMessagesPersistence;

public interface ClientSessionQueuedMessagesClusterPersistence extends ClientSessionQueuedMessagesPersistence {
}
