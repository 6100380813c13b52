package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import org.jgroups.Receiver;

/**
 * Receives the {@link ClientSessionClusterCommand}s of the other cluster nodes.
 *
 */
public interface ClientSessionClusterReceiver extends Receiver {
}
