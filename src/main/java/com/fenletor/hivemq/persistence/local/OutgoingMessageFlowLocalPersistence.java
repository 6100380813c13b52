/*
 * Outgoing message flow persistence placed among the local stores, adding no members.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;

public interface OutgoingMessageFlowLocalPersistence extends OutgoingMessageFlowPersistence {
}
