/*
 * Cluster-side client-session operations: broadcasting session changes for a client, resolving
 * member names, and reacting to membership changes by dissolving departed nodes or registering
 * master nodes by view position.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.util.List;

import org.jgroups.Address;

public interface ClientSessionClusterPersistence {

    public void clientConnected(String client);

    public void sendPut(String client);

    public void sendRemove(String client);

    public void notify(String client);

    public String getName(Address address);

    public void dissolveClusterNodes(List<Address> oldView, List<Address> newView);

    public void addNewNodeAsMaster(List<Address> newView);

    public void addOldNodesAsMaster();
}
