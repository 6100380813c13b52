/*
 * Cluster-specific type for the client-session subscription persistence contract, adding no
 * members.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionSubscriptionPersistence;

public interface ClientSessionSubscriptionClusterPersistence extends ClientSessionSubscriptionPersistence {
}
