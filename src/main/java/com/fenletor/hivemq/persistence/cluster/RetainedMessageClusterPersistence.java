/*
 * Joins the clustered-persistence marker with the retained-message persistence contract, keyed by
 * topic string.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.lwt.RetainedMessagePersistence;

public interface RetainedMessageClusterPersistence extends ClusterPersistence<String, RetainedMessage>, RetainedMessagePersistence {
}
