/*
 * Interface that reports client ids of connected and disconnected clients, checks one id, and
 * looks up a client's ClientData as a Guava Optional.
 */
package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.security.ClientData;
import com.google.common.base.Optional;
import java.util.Set;

/**
 * Information about connected and disconnected clients.
 */
public interface ClientService {

    Set<String> getConnectedClients();

    Set<String> getDisconnectedClients();

    boolean isClientConnected(String clientId);

    Optional<ClientData> getClientDataForClientId(String clientId);
}
