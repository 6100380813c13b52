package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.persistence.Persistence;

import java.util.Set;

import org.jboss.netty.channel.Channel;

/**
 * Stores the live channel of each connected client, keyed by client id.
 */
public interface ChannelPersistence extends Persistence<String, Channel> {

    /**
     * Get all client ids wich are connected.
     *
     * @return a set of all connected client ids
     */
    Set<String> getConnectedClients();
}
