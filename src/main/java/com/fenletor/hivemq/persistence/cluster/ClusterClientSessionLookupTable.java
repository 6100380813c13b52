/*
 * Maps each cluster node name to the set of client ids whose sessions that node holds, with
 * per-node and whole-table updates and lookups.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.util.Map;
import java.util.Set;

public interface ClusterClientSessionLookupTable {

    public void put(String name, String client);

    public void remove(String name, String client);

    public void removeAll(String name);

    public Set<String> get(String name);

    public boolean contains(String name);

    public boolean containsClient(String client);

    public Map<String, Set<String>> get();

    public void clear();
}
