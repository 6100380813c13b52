/*
 * Clears every piece of a client's stored session in one call: its subscriptions and queued
 * publishes, its incoming and outgoing QoS flows, and last its publish id sequence. It keeps no
 * state beyond the injected stores, so one shared instance serves all channels;
 * ConnectMessageHandler calls it when a client connects with a clean session.
 */
package com.fenletor.hivemq.handler;

import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.IncomingMessageFlowPersistence;
import com.fenletor.hivemq.persistence.lwt.qos.OutgoingMessageFlowPersistence;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Drops everything a clean session leaves behind: subscriptions, queued messages, both QoS flows and
 * the message id sequence of the client.
 */
@Singleton
public class SessionPurger {

    private final ClientSessionPersistence clientSessionPersistence;
    private final IncomingMessageFlowPersistence incomingMessageFlowPersistence;
    private final OutgoingMessageFlowPersistence outgoingMessageFlowPersistence;

    @Inject
    public SessionPurger(final ClientSessionPersistence clientSessionPersistence,
                  final IncomingMessageFlowPersistence incomingMessageFlowPersistence,
                  final OutgoingMessageFlowPersistence outgoingMessageFlowPersistence) {
        this.clientSessionPersistence = clientSessionPersistence;
        this.incomingMessageFlowPersistence = incomingMessageFlowPersistence;
        this.outgoingMessageFlowPersistence = outgoingMessageFlowPersistence;
    }

    /**
     * The steps run one after another with no rollback, so if one store throws, the earlier
     * deletions stay and the later ones do not happen.
     */
    public void purge(final String clientId) {
        clientSessionPersistence.deleteAllSubscriptions(clientId);
        clientSessionPersistence.deleteAllQueuedPublishes(clientId);
        incomingMessageFlowPersistence.delete(clientId);
        outgoingMessageFlowPersistence.delete(clientId);
        // Reset last, so the clean session starts a fresh message id sequence for this client.
        clientSessionPersistence.resetPublishID(clientId);
    }
}
