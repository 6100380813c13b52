/*
 * Keeps client channels in memory, keyed by a string, behind the ChannelLocalPersistence
 * interface. Lookups and removals return Guava Optional, which is absent when there is no entry.
 * Nothing survives a restart, so closeDB refuses to run.
 */
package com.fenletor.hivemq.persistence.local.memory;

import com.fenletor.hivemq.persistence.local.ChannelLocalPersistence;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

public class ChannelInMemoryLocalPersistence implements ChannelLocalPersistence {

    /**
     * A ConcurrentHashMap lets several threads read and write at once, and it rejects null keys
     * and values.
     */
    private final Map<String, Channel> channelMap = new ConcurrentHashMap<String, Channel>();

    @Override
    public Optional<Channel> get(String key) {

        return Optional.fromNullable(this.channelMap.get(key));
    }

    @Override
    public void persist(String key, Channel value) {

        this.channelMap.put(key,value);
    }

    @Override
    public Optional<Channel> remove(String key) {

        // Removal gives back the removed channel, or absent when the key was not present.
        return Optional.fromNullable(channelMap.remove(key));
    }

    @Override
    public long size() {

        return this.channelMap.size();
    }

    @Override
    public boolean isEmpty() {

        return this.channelMap.isEmpty();
    }

    @Override
    public void clear() {

        this.channelMap.clear();
    }

    @Override
    public boolean contains(String key) {

        return this.channelMap.containsKey(key);
    }

    @Override
    public Set<String> keys() {

        // This is the map's live key view rather than a copy, so later puts and removals show up
        // in it.
        return this.channelMap.keySet();
    }

    @Override
    public Set<String> getConnectedClients() {

        // Maps.filterEntries returns a live view, so isConnected is checked again each time the
        // returned set is iterated. A channel that disconnects later therefore drops out of the
        // result without a new call.
        Map<String,Channel> filtered = Maps.filterEntries(channelMap, new Predicate<Map.Entry<String, Channel>>() {
            @Override
            public boolean apply(final Map.Entry<String, Channel> input) {
                return input.getValue().isConnected();
            }
        });
        return filtered.keySet();
    }

    @Override
    public void closeDB() {

        // Every call throws, so callers must not treat this store like the disk-backed ones.
        throw new UnsupportedOperationException("Can't close db ChannelInMemoryLocalPersistence is in memory only");
    }
}
