/*
 * Sends client-session commands to all nodes over the client-session connection and keeps the
 * local table of which node name holds which persistent client. On a view change,
 * dissolveClusterNodes finds the departed members. Only the coordinator of the new view reassigns
 * their clients at random. Each node then drops the departed members from its table and hands them
 * to the master-node service. The two master methods pass on the names of the members after or
 * before this node in the view.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsService;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterCommandType;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterConnection;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionClusterPersistenceImpl implements ClientSessionClusterPersistence {

    private final Logger log = LoggerFactory.getLogger(ClientSessionClusterPersistenceImpl.class);

    final ClientSessionClusterConnection connection;
    final ClusterClientSessionLookupTable clientSessionLookupTable;
    final ClientSessionPersistence clientSessionPersistence;
    final MasterNodeClientSessionsService masterNodeClientSessionsService;
    private final Random random = new Random();
    /**
     * Index 0 of a JGroups view is the coordinator.
     */
    private final int coordinatorIndex = 0;

    @Inject
    public ClientSessionClusterPersistenceImpl(ClientSessionClusterConnection connection,
                                               ClusterClientSessionLookupTable clientSessionLookupTable,
                                               ClientSessionPersistence clientSessionPersistence,
                                               MasterNodeClientSessionsService masterNodeClientSessionsService){
        this.connection = connection;
        this.clientSessionLookupTable = clientSessionLookupTable;
        this.clientSessionPersistence = clientSessionPersistence;
        this.masterNodeClientSessionsService = masterNodeClientSessionsService;
    }

    @Override public void clientConnected(String client) {
        connection.sendCommandToAllNodes(new ClientSessionClusterCommand(ClientSessionClusterCommandType.CONNECT, client));
    }

    @Override
    public void sendPut(String client) {
        connection.sendCommandToAllNodes(new ClientSessionClusterCommand(ClientSessionClusterCommandType.PUT, client));
    }

    @Override
    public void sendRemove(String client) {
        connection.sendCommandToAllNodes(new ClientSessionClusterCommand(ClientSessionClusterCommandType.REMOVED, client));
        // After the broadcast, the client is dropped from this node's own entry; clientConnected
        // and sendPut leave the local table unchanged.
        clientSessionLookupTable.remove(connection.getName(), client);
    }

    @Override
    public void notify(String client) {
        connection.sendCommandToAllNodes(new ClientSessionClusterCommand(ClientSessionClusterCommandType.NOTIFY, client));
        clientSessionLookupTable.put(connection.getName(), client);
    }

    @Override
    public String getName(Address address) {
        return connection.getName(address);
    }

    @Override
    public void dissolveClusterNodes(List<Address> oldView, List<Address> newView) {
        final List<String> removeList = new ArrayList<>();

        // Holds the names of every old member in old-view order, including those still present; it
        // is complete before the second loop passes it on.
        final List<String> oldViewNames = new ArrayList<>();
        for(Address address : oldView){
            String name = getName(address);
            oldViewNames.add(name);
            if(!newView.contains(address)){
                log.debug("Cluster node {} will be dissolved.", name);

                //Coordinator will rearrange clients
                if(newView.get(coordinatorIndex).equals(connection.getAddress())){
                    rearrangeClientSessions(clientSessionLookupTable.get(name), newView);
                }
                removeList.add(name);
            }
        }

        for(String name : removeList){
            clientSessionLookupTable.removeAll(name);
            // Example: old view [A,B,C], new view [A,C], this node C. B is gone, and C is not
            // newView[0], so it reassigns nothing. The service then gets B, the names of A, B and
            // C, and index 2.
            masterNodeClientSessionsService.removeMasterNodeAndPersistMessages(name, oldViewNames, oldView.indexOf(connection.getAddress()));
        }
    }

    @Override
    public void addNewNodeAsMaster(List<Address> newView) {
        final List<String> subsequentNodes = new ArrayList<>();
        // Example: for view [A,B,C,D] with this node B at index 1, the names of C and D are
        // passed. An absent node gives -1, which lists every member.
        int currentNodeIndex = newView.indexOf(connection.getAddress());
        for(int i = currentNodeIndex + 1; i < newView.size(); i++){
            subsequentNodes.add(getName(newView.get(i)));
        }
        masterNodeClientSessionsService.addNewNodeAsMaster(subsequentNodes);
    }

    @Override
    public void addOldNodesAsMaster() {
        final List<Address> view = connection.getView();
        // For this node at index 2 of [A,B,C], the names of A and B are passed; an absent node
        // gives -1 and an empty list.
        final int index = view.indexOf(connection.getAddress());
        final List<String> previousNodes = new ArrayList<>();
        for(int i = 0; i < index; i++){
            previousNodes.add(getName(view.get(i)));
        }
        masterNodeClientSessionsService.addOldNodeAsMaster(previousNodes);
    }

    private void rearrangeClientSessions(Set<String> clients, List<Address> newView){
        // A departed node with no table entry gives null here, which returns just as an empty set
        // does.
        if(clients == null || clients.isEmpty()){
            return;
        }
        for(String client : clients){
            // Each client gets its own uniform pick from every member of the new view, the
            // coordinator included, so one node may receive several clients.
            final int newNodeIndex = random.nextInt(newView.size());
            Address address = newView.get(newNodeIndex);
            String node = getName(address);
            log.debug("Cluster node {} is now responsible for the persistent client {}.", node, client);

            //If randomly new node is this handle new responsible node myself
            if(address.equals(connection.getAddress())){
                // When this node is picked, it records the client, marks it persistent and
                // broadcasts NOTIFY. Any other node is sent a PUT to it alone, and this node's
                // table is not changed for that client.
                clientSessionLookupTable.put(node, client);
                clientSessionPersistence.setPersistent(client, true);
                final ClientSessionClusterCommand command = new ClientSessionClusterCommand(ClientSessionClusterCommandType.NOTIFY, client);
                connection.sendCommandToAllNodes(command);
            } else {
                final ClientSessionClusterCommand command = new ClientSessionClusterCommand(ClientSessionClusterCommandType.PUT, client);
                connection.sendCommandToNode(address, command);
            }
        }
    }
}
