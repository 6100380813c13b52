/*
 * JGroups calls receive for each message, viewAccepted when membership changes, getState on an
 * existing member and setState on a joining node during state transfer. receive decodes the
 * message, hands licence commands to the parent class and applies client session commands by type.
 * The lookup table maps node names to the clients whose sessions they hold. getState flattens it
 * into node and client pairs, and setState rebuilds it from them and then announces this node's
 * own clients. viewAccepted compares the previous member list with the new one to find nodes that
 * left or joined.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.client;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.persistence.cluster.ClientSessionClusterPersistence;
import com.fenletor.hivemq.persistence.cluster.ClusterClientSessionLookupTable;
import com.fenletor.hivemq.persistence.cluster.ClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.lwt.clientsession.ClientSessionPersistence;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.google.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the cluster client session lookup table in step with the other nodes, takes over the
 * sessions handed to this node and reacts to nodes joining or leaving. The persistences are
 * injected through providers, because they depend on this receiver's connection.
 *
 */
public class ClientSessionClusterReceiverImpl extends ClusterReceiver implements ClientSessionClusterReceiver {

    private final Logger log = LoggerFactory.getLogger(ClientSessionClusterReceiverImpl.class);

    private final SerializationService serializationService;
    private final ClusterClientSessionLookupTable clientSessionLookupTable;
    private final Provider<ClientSessionClusterConnection> connection;
    private final Provider<ClientSessionPersistence> clientSessionPersistence;
    private final Provider<ClientSessionClusterPersistence> clientSessionClusterPersistence;

    /**
     * Members of the previous view; empty until this node has seen its first view.
     */
    private List<Address> members = new ArrayList<Address>();

    @Inject
    public ClientSessionClusterReceiverImpl(final SerializationService serializationService,
                                            final ClusterClientSessionLookupTable clientSessionLookupTable,
                                            final LicenseInformation licenseInformation,
                                            final Provider<ClientSessionClusterConnection> connection,
                                            final Provider<ClientSessionPersistence> clientSessionPersistence,
                                            final Provider<ClientSessionClusterPersistence> clientSessionClusterPersistence) {
        super(licenseInformation, serializationService, connection);
        this.serializationService = serializationService;
        this.clientSessionLookupTable = clientSessionLookupTable;
        this.connection = connection;
        this.clientSessionPersistence = clientSessionPersistence;
        this.clientSessionClusterPersistence = clientSessionClusterPersistence;
    }

    @Override
    public void receive(final Message msg) {
        // Every message is decoded before its type is known; anything that is not a licence
        // command is cast to ClientSessionClusterCommand, so any other type ends in a
        // ClassCastException.
        final Object message = serializationService.readClassAndObject(msg.getBuffer());
        if (message instanceof LicenceClusterCommand) {
            processLicenceClusterCommand((LicenceClusterCommand) message, msg.src());
            return;
        }
        final ClientSessionClusterCommand command = (ClientSessionClusterCommand) message;
        final String client = command.getClient();
        // The table is keyed by node name, not by JGroups Address, so the sender's address is
        // turned into its name first.
        final String sender = connection.get().getName(msg.src());

        log.trace("Received client session {} command from cluster node {}, for client: {}", command.getType(), sender, client);

        switch (command.getType()) {
            case CONNECT:
                // The client is now at the sender, so this node gives up its session of the client.
                clientSessionPersistence.get().setPersistent(client, false);
                break;
            case PUT:
                // Marking the client persistent also tells all nodes that this node holds it.
                clientSessionPersistence.get().setPersistent(client, true);
                break;
            // REMOVED and NOTIFY only change this node's copy of the table, under the sender's
            // name.
            case REMOVED:
                clientSessionLookupTable.remove(sender, client);
                break;
            case NOTIFY:
                clientSessionLookupTable.put(sender, client);
                break;
        }
    }

    @Override
    public void viewAccepted(final View newView) {
        super.viewAccepted(newView);
        final List<Address> newMembers = newView.getMembers();
        // The first view is this node's own join; the state transfer handles it.
        if (!members.isEmpty()) {
            // With members A, B, C and a new view of A, C, node B is missing, so its sessions are
            // handled with both lists.
            if (!newMembers.containsAll(members)) {
                clientSessionClusterPersistence.get().dissolveClusterNodes(members, newMembers);
            }
            // With members A, B and a new view of A, B, C, node C is new; one view can also
            // trigger both branches when one node leaves and another joins.
            if (!members.containsAll(newMembers)) {
                clientSessionClusterPersistence.get().addNewNodeAsMaster(newMembers);
            }
        }
        // A copy, so the stored members do not share the list object of the view.
        members = new ArrayList<Address>(newMembers);
    }

    @Override
    public void getState(final OutputStream output) throws Exception {
        // A table of A with c1 and c2 and B with c3 becomes the pairs (A, c1), (A, c2) and (B,
        // c3).
        final HashSet<ImmutablePair<String, String>> state = new HashSet<ImmutablePair<String, String>>();
        for (Map.Entry<String, Set<String>> node : clientSessionLookupTable.get().entrySet()) {
            for (String client : node.getValue()) {
                state.add(ImmutablePair.of(node.getKey(), client));
            }
        }
        writeOutputAndLicenses(state, output);
    }

    @Override
    public void setState(final InputStream input) throws Exception {
        // The raw set is assumed to hold the node and client pairs written by getState; the cast
        // is unchecked.
        final HashSet<ImmutablePair<String, String>> state = readInputAndLicenses(HashSet.class, input);
        for (ImmutablePair<String, String> nodeAndClient : state) {
            clientSessionLookupTable.put(nodeAndClient.getLeft(), nodeAndClient.getRight());
        }
        // The state only flows to this node, so the others learn of this node's clients here.
        final Set<String> ownClients = clientSessionLookupTable.get(connection.get().getName());
        // Null when the received table has no entry for this node.
        if (ownClients != null) {
            // The loop runs over a copy, so changes to the table while commands are sent cannot
            // disturb it.
            for (String client : new ArrayList<String>(ownClients)) {
                connection.get().sendCommandToAllNodes(new ClientSessionClusterCommand(ClientSessionClusterCommandType.NOTIFY, client));
            }
        }
        // Runs last, once the table is filled and the other nodes know this node's clients.
        clientSessionClusterPersistence.get().addOldNodesAsMaster();
    }
}
