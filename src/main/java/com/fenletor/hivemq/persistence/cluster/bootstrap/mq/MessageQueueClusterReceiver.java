package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import org.jgroups.Receiver;

/**
 * Receives the message queue commands of the other cluster nodes.
 *
 */
public interface MessageQueueClusterReceiver extends Receiver {
}
