/*
 * Exposes the channel store as a ChannelPersistence by passing every call straight to an injected
 * ChannelLocalPersistence. It keeps no state of its own and never consults a cluster, so callers
 * see exactly the contents of the local store.
 */
package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.persistence.local.ChannelLocalPersistence;
import com.google.common.base.Optional;

import java.util.Set;

import javax.inject.Inject;

import org.jboss.netty.channel.Channel;

public class ChannelPersistenceImpl implements ChannelPersistence {

    /**
     * Sole backing store; every read and write, including the connected-client set, goes here.
     */
    private final ChannelLocalPersistence channelLocalPersistence;

    @Inject
    ChannelPersistenceImpl(ChannelLocalPersistence channelLocalPersistence) {
        this.channelLocalPersistence = channelLocalPersistence;
    }

    @Override
    public Optional<Channel> get(String key) {
        return channelLocalPersistence.get(key);
    }

    @Override
    public void persist(String key, Channel value) {
        channelLocalPersistence.persist(key, value);
    }

    @Override
    public Optional<Channel> remove(String key) {
        return channelLocalPersistence.remove(key);
    }

    @Override
    public long size() {
        return channelLocalPersistence.size();
    }

    @Override
    public boolean isEmpty() {
        return channelLocalPersistence.isEmpty();
    }

    @Override
    public void clear() {
        channelLocalPersistence.clear();
    }

    @Override
    public boolean contains(String key) {
        return channelLocalPersistence.contains(key);
    }

    @Override
    public Set<String> keys() {
        return channelLocalPersistence.keys();
    }

    /**
     * Answered by the local store alone, so only channels held in that store count as connected.
     */
    @Override
    public Set<String> getConnectedClients() {
        return channelLocalPersistence.getConnectedClients();
    }
}
