/*
 * Keeps the local subscription store in line with changes made on other cluster nodes, and serves
 * JGroups state transfer for that store. receive deserializes each buffer, hands licence commands
 * to the inherited handler, and applies ADD, REMOVE or REMOVE_ALL for one client. getState
 * flattens every stored client and topic into ADD commands. setState first clears all local
 * clients from both the subscription store and the subscription lookup table, then adds every
 * subscription from the received snapshot.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.sub;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.persistence.cluster.ClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.local.ClientSessionSubscriptionLocalPersistence;
import com.fenletor.hivemq.persistence.lookuptable.ModifiableSubscriptionLookupTable;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.message.Topic;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Provider;

import org.jgroups.Message;
import org.jgroups.Receiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Jgroups {@link Receiver} which receives all commands from the other cluster nodes
 * and applies them on the local persistence.
 *
 */
public class ClientSessionSubscriptionClusterReceiver extends ClusterReceiver implements Receiver {

    private final Logger log = LoggerFactory.getLogger(ClientSessionSubscriptionClusterReceiver.class);

    private final ClientSessionSubscriptionLocalPersistence clientSessionSubscriptionLocalPersistence;
    private final SerializationService serializationService;
    /**
     * Used only in setState; receive changes only the local persistence.
     */
    private final ModifiableSubscriptionLookupTable subscriptionLookupTable;

    @Inject
    public ClientSessionSubscriptionClusterReceiver(ClientSessionSubscriptionLocalPersistence clientSessionSubscriptionLocalPersistence,
                                                    SerializationService serializationService,
                                                    ModifiableSubscriptionLookupTable subscriptionLookupTable,
                                                    LicenseInformation licenseInformation,
                                                    Provider<ClientSessionSubscriptionClusterConnection> clusterConnectionProvider) {
        super(licenseInformation, serializationService, clusterConnectionProvider);
        this.clientSessionSubscriptionLocalPersistence = clientSessionSubscriptionLocalPersistence;
        this.serializationService = serializationService;
        this.subscriptionLookupTable = subscriptionLookupTable;
    }



    @Override
    public void receive(Message msg) {

        // Class information in the buffer lets one channel carry both licence commands and
        // subscription commands.
        Object message = serializationService.readClassAndObject(msg.getBuffer());
        if (message instanceof LicenceClusterCommand) {
            // Licence commands are processed by the base class with the sender address and must
            // return before the cast below.
            processLicenceClusterCommand((LicenceClusterCommand) message, msg.src());
            return;
        }
        // Any payload that is not a licence command must be the concrete command class, or this
        // cast throws a ClassCastException.
        ClientSessionSubscriptionClusterCommand clientSessionSubscription = (ClientSessionSubscriptionClusterCommand) message;
        ClientSessionSubscriptionCommandType commandType = clientSessionSubscription.getType();
        String client = clientSessionSubscription.getClient();

        log.trace("Received client session subscription {} command from cluster, for client: {}", commandType, client);

        switch (commandType) {
            case ADD :
                // The integer QoS from the wire is turned back into a QoS and paired with the
                // topic string; for example, qos 1 yields QoS.valueOf(1) inside the new Topic.
                Topic topic = new Topic(clientSessionSubscription.getTopic(), QoS.valueOf(clientSessionSubscription.getQos()));
                clientSessionSubscriptionLocalPersistence.addSubscription(client, topic);
                break;
            case REMOVE :
                // REMOVE rebuilds the Topic from the same two fields as ADD before asking the
                // persistence to remove it.
                topic = new Topic(clientSessionSubscription.getTopic(), QoS.valueOf(clientSessionSubscription.getQos()));
                clientSessionSubscriptionLocalPersistence.remove(client, topic);

                break;
            case REMOVE_ALL:
                // REMOVE_ALL ignores topic and QoS and drops every subscription of the client.
                clientSessionSubscriptionLocalPersistence.removeAll(client);
                break;
        }
    }

    @Override
    public void getState(OutputStream output) throws Exception {
        //create a transfer object representing the state
        HashSet<ClientSessionSubscriptionClusterCommand> state = new HashSet<ClientSessionSubscriptionClusterCommand>();
        Multimap<String, Topic> subscriptions = clientSessionSubscriptionLocalPersistence.allEntries();
        // Example: client c1 with topic a at QoS 1 and topic b at QoS 0 yields two ADD commands,
        // (c1, a, 1) and (c1, b, 0).
        for (String client : subscriptions.keySet()) {
            for (Topic topic : subscriptions.get(client)) {
                state.add(new ClientSessionSubscriptionClusterCommand(ClientSessionSubscriptionCommandType.ADD, client,
                        topic.getTopic(), topic.getQoS().getQosNumber()));
            }
        }
        // Written through the inherited helper, and setState reads it back with the matching read
        // helper.
        writeOutputAndLicenses(state, output);
    }

    @Override
    public void setState(InputStream input) throws Exception {
        // Clients are collected before the snapshot is read, so the clearing below covers exactly
        // what was stored locally at this point.
        Set<String> clients = clientSessionSubscriptionLocalPersistence.allEntries().keySet();

        for (String client : clients) {
            // Each client is removed from both the lookup table and the persistence; the loop
            // after the clearing refills only the persistence.
            subscriptionLookupTable.removeClient(client);
            clientSessionSubscriptionLocalPersistence.removeAll(client);
        }


        // The snapshot comes back as a raw HashSet, and its elements are treated as the commands
        // getState wrote into it.
        HashSet<ClientSessionSubscriptionClusterCommand> state = readInputAndLicenses(HashSet.class, input);
        for (ClientSessionSubscriptionClusterCommand subscription : state) {
            // Every entry is added as a subscription; the command type stored in the entry is not
            // consulted.
            clientSessionSubscriptionLocalPersistence.addSubscription(subscription.getClient(), new Topic(subscription.getTopic(), QoS.valueOf(subscription.getQos())));

        }
    }

}
