/*
 * Answers questions about clients by combining two stores. The channel persistence knows the ids
 * of connected clients and their channels, and the client session persistence knows the clients
 * with persistent sessions. Disconnected clients are the persistent ones minus the connected ones.
 * Client data is found by going from client id to channel to the Subject kept for that channel.
 */
package com.fenletor.hivemq.services;

import com.fenletor.hivemq.handler.SubjectStorage;
import com.fenletor.hivemq.persistence.lwt.ChannelPersistence;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.security.Subject;
import com.fenletor.hivemq.spi.security.ClientData;
import com.fenletor.hivemq.spi.services.ClientService;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

import org.jboss.netty.channel.Channel;

/**
 * Provides access to information of connected clients
 *
 */
public class ClientServiceImpl implements ClientService, SubjectStorage {
    private final ChannelPersistence channelPersistence;
    private final ClientSessionPersistence clientSessionPersistence;

    @Inject
    ClientServiceImpl(ChannelPersistence channelPersistence, ClientSessionPersistence clientSessionPersistence) {
        this.channelPersistence = channelPersistence;
        this.clientSessionPersistence = clientSessionPersistence;
    }

    @Override
    public Set<String> getConnectedClients() {
        return channelPersistence.getConnectedClients();
    }

    @Override
    public Set<String> getDisconnectedClients() {
        Set<String> persistentClients = clientSessionPersistence.getPersistentClients();
        // Sets.difference gives a live view, and immutableCopy snapshots it so later connects or
        // disconnects do not change the returned set; for example, persistent {a, b, c} with
        // connected {b} yields {a, c}.
        return Sets.difference(persistentClients, channelPersistence.getConnectedClients()).immutableCopy();
    }

    @Override
    public boolean isClientConnected(String clientId) {
        if (clientId == null) {
            return false;
        }

        return getConnectedClients().contains(clientId);
    }

    @Override
    public Optional<ClientData> getClientDataForClientId(String clientId) {
        Optional<Channel> channel = channelPersistence.get(clientId);
        if (!channel.isPresent()) {
            return Optional.absent();
        }

        Subject subject = channelSubject.get(channel.get());

        return Optional.of(subject.getClientData());
    }
}
