/*
 * Applies message queue commands that arrive over JGroups to this node's local queued message
 * persistence, and serves that queue as state to joining nodes. receive decodes each message with
 * the serialization service. It hands licence commands to the base class, put commands to offer,
 * and everything else to the remove handling. getState turns every local entry into a put command
 * and writes the set with the base class's licence helper. setState reads such a set, clears the
 * local store and replays each command through offer, so live puts and state transfer share one
 * path into the persistence.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.persistence.cluster.ClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsService;
import com.fenletor.hivemq.persistence.local.ClientSessionQueuedMessagesLocalPersistence;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.google.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Provider;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Jgroups receiver which applies the message queue commands of the other cluster nodes on the
 * local queue. The master node service is injected through a provider, because it depends on this
 * receiver's connection.
 *
 */
public class MessageQueueClusterReceiverImpl extends ClusterReceiver implements MessageQueueClusterReceiver {

    private final Logger log = LoggerFactory.getLogger(MessageQueueClusterReceiverImpl.class);

    private final ClientSessionQueuedMessagesLocalPersistence localPersistence;
    private final SerializationService serializationService;
    /**
     * The master node service is resolved with get only when a put command arrives, not at
     * construction.
     */
    private final Provider<MasterNodeClientSessionsService> masterNodeClientSessionsService;

    @Inject
    public MessageQueueClusterReceiverImpl(final ClientSessionQueuedMessagesLocalPersistence localPersistence,
                                           final SerializationService serializationService,
                                           final LicenseInformation licenseInformation,
                                           final Provider<MessageQueueClusterConnection> clusterConnectionProvider,
                                           final Provider<MasterNodeClientSessionsService> masterNodeClientSessionsService) {
        super(licenseInformation, serializationService, clusterConnectionProvider);
        this.localPersistence = localPersistence;
        this.serializationService = serializationService;
        this.masterNodeClientSessionsService = masterNodeClientSessionsService;
    }

    @Override
    public void receive(final Message msg) {
        // The buffer holds whatever the sender produced with writeClassAndObject, so the decoded
        // object keeps its concrete class.
        final Object message = serializationService.readClassAndObject(msg.getBuffer());
        if (message instanceof LicenceClusterCommand) {
            processLicenceClusterCommand((LicenceClusterCommand) message, msg.src());
        } else if (message instanceof MessageQueuePutCommand) {
            final MessageQueuePutCommand command = (MessageQueuePutCommand) message;
            log.trace("Received message queue put command from cluster, for client: {}", command.getClient());
            offer(command);
            // The message is queued on all nodes now, so the master node backup of it can go.
            masterNodeClientSessionsService.get().deleteOldMessages(command.getClient(), command.getTimeStamp());
        } else {
            // Any message that is neither a licence command nor a put command reaches this branch
            // and is cast to a remove command.
            final MessageQueueRemoveCommand command = (MessageQueueRemoveCommand) message;
            final String client = command.getClient();
            log.trace("Received message queue {} command from cluster, for client: {}", command.getType(), client);
            switch (command.getType()) {
                case POLL:
                    localPersistence.poll(client);
                    break;
                case REMOVE:
                    localPersistence.remove(client, command.getId(), command.getTimeStamp());
                    break;
                case REMOVE_ALL:
                    localPersistence.removeAll(client);
                    break;
            }
        }
    }

    @Override
    public void getState(final OutputStream output) throws Exception {
        final HashSet<MessageQueuePutCommand> state = new HashSet<MessageQueuePutCommand>();
        // Entry keys are (client, timestamp, id) triples, read left to right into the command's
        // client, timeStamp and id.
        for (Map.Entry<ImmutableTriple<String, Long, String>, PUBLISH> entry : localPersistence.getAllEntries().entrySet()) {
            final PUBLISH publish = entry.getValue();
            final ImmutableTriple<String, Long, String> key = entry.getKey();
            state.add(new MessageQueueClusterPutCommand(publish.getTopic(), key.getLeft(), key.getMiddle(), key.getRight(),
                    publish.getQoS(), publish.getPayload()));
        }
        writeOutputAndLicenses(state, output);
    }

    @Override
    public void setState(final InputStream input) throws Exception {
        final HashSet<MessageQueuePutCommand> state = readInputAndLicenses(HashSet.class, input);
        // Clearing first leaves the node with the transferred entries only, rather than merging
        // them with what it already held.
        localPersistence.clear();
        for (MessageQueuePutCommand command : state) {
            offer(command);
        }
    }

    private void offer(final MessageQueuePutCommand command) {
        final PUBLISH publish = new PUBLISH();
        publish.setTopic(command.getTopic());
        publish.setPayload(command.getPayload());
        publish.setQoS(command.getQos());
        // Every rebuilt PUBLISH gets message id 1; the retain and duplicate flags are not set
        // here.
        publish.setMessageId(1);
        localPersistence.offer(command.getClient(), publish, command.getTimeStamp(), command.getId());
    }
}
