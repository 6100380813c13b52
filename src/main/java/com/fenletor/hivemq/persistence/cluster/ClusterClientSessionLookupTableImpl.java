/*
 * In-memory node-to-clients table: a concurrent map from node name to a concurrent set of client
 * ids. put creates a node's set lazily and removeAll drops it whole. Removing a node's last client
 * leaves an empty set in place, so contains still reports that node.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterClientSessionLookupTableImpl implements ClusterClientSessionLookupTable {

    private final Logger log = LoggerFactory.getLogger(ClusterClientSessionLookupTableImpl.class);

    /**
     * The outer map and the per-node sets are concurrent.
     */
    private final Map<String, Set<String>> clusterNodeClientSessions = new ConcurrentHashMap<>();

    @Override
    public void put(String name, String client) {
        // A node's set is created on its first put; of two threads creating it, the first one's stays.
        if (!clusterNodeClientSessions.containsKey(name)) {
            clusterNodeClientSessions.putIfAbsent(name, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
        }
        clusterNodeClientSessions.get(name).add(client);
        log.trace("Cluster node {} is persisting client session for client: {}. ", name, client);
    }

    @Override
    public void remove(String name, String client) {
        if (clusterNodeClientSessions.containsKey(name)) {
            // Removing a client from an unknown node does nothing, though the trace line still
            // logs the removal.
            clusterNodeClientSessions.get(name).remove(client);
        }
        log.trace("Cluster node {} is no longer persisting client session for client: {}. ", name, client);
    }


    @Override
    public void removeAll(String name) {
        clusterNodeClientSessions.remove(name);
        log.trace("Cluster node {} has been removed from cluster client session lookup table.", name);
    }

    @Override
    public Set<String> get(String name) {
        // Returns the live set, not a copy, or null for a node that has no entry.
        return clusterNodeClientSessions.get(name);
    }

    @Override
    public boolean contains(String name) {
        return clusterNodeClientSessions.containsKey(name);
    }

    @Override
    public boolean containsClient(String client) {
        // Scans every node's set in turn, so the cost grows with the number of nodes; an empty
        // table gives false.
        for(Set<String> clients : clusterNodeClientSessions.values()){
            if(clients.contains(client)){
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Set<String>> get() {
        // Hands out the backing map itself, so changes a caller makes alter this table directly.
        return clusterNodeClientSessions;
    }

    @Override
    public void clear(){
        clusterNodeClientSessions.clear();
    }

    private void printMap(){
        for(String address : clusterNodeClientSessions.keySet()){
            System.out.print(address + ": ");
            for(String client : clusterNodeClientSessions.get(address)){
                System.out.print(client + ", ");
            }
        }
        System.out.println(" ");
    }
}
