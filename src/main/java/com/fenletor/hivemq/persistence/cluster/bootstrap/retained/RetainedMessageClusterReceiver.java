/*
 * Applies retained-message changes broadcast by other nodes to the local retained-message store,
 * and takes part in JGroups state transfer. receive deserializes each incoming buffer, hands
 * licence commands to the inherited handler and otherwise applies a PUT or REMOVE together with
 * its time stamp. getState turns every stored topic into a PUT command for a joining node, and
 * setState persists each command read back from such a snapshot.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.ClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.local.RetainedMessageLocalPersistence;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.google.common.base.Optional;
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
public class RetainedMessageClusterReceiver extends ClusterReceiver implements Receiver {

    private final Logger log = LoggerFactory.getLogger(RetainedMessageClusterReceiver.class);

    private final RetainedMessageLocalPersistence retainedMessageLocalPersistence;
    private final SerializationService serializationService;

    @Inject
    public RetainedMessageClusterReceiver(RetainedMessageLocalPersistence retainedMessageLocalPersistence, SerializationService serializationService, LicenseInformation licenseInformation, Provider<RetainedMessageClusterConnection> clusterConnectionProvider) {
        super(licenseInformation, serializationService, clusterConnectionProvider);
        this.retainedMessageLocalPersistence = retainedMessageLocalPersistence;
        this.serializationService = serializationService;
    }





    @Override
    public void receive(Message msg) {

        // The buffer carries class information, so the result can be either a licence command or a
        // retained-message command; both travel on this channel.
        Object message = serializationService.readClassAndObject(msg.getBuffer());
        if (message instanceof LicenceClusterCommand) {
            // Licence commands are processed by the base class with the sender address and must
            // return here so they never reach the cast below.
            processLicenceClusterCommand((LicenceClusterCommand) message, msg.src());
            return;
        }
        // Any other payload is assumed to be the concrete command class; a payload of another type
        // fails here with a ClassCastException.
        RetainedMessageClusterCommand msgClusterCommand = (RetainedMessageClusterCommand) message;
        RetainedMessageClusterCommandType commandType = msgClusterCommand.getType();
        String topic = msgClusterCommand.getTopic();

        log.trace("Received retained message {} command from cluster, for topic: {}", commandType, topic);

        switch (commandType) {
            case PUT :
                RetainedMessage retainedMessage = msgClusterCommand.getRetainedMessage();
                // The time stamp of the original change is passed on with the message, not the
                // time of arrival.
                retainedMessageLocalPersistence.persist(topic, msgClusterCommand.getTimeStamp(), retainedMessage);
                break;
            case REMOVE :
                // REMOVE uses only the topic and time stamp; the retained message in the command
                // is not read.
                retainedMessageLocalPersistence.remove(topic, msgClusterCommand.getTimeStamp());
                break;
        }
    }

    @Override
    public void getState(OutputStream output) throws Exception {
        Set<String> keys = retainedMessageLocalPersistence.keys();
        //create a transfer object representing the state
        HashSet<RetainedMessageCommand> retainedMessages = new HashSet<RetainedMessageCommand>();
        for (String topic : keys) {
            Optional<RetainedMessage> retainedMessageOptional = retainedMessageLocalPersistence.get(topic);
            Optional<Long> timeStampOptional = retainedMessageLocalPersistence.getTimeStamp(topic);
            // A topic goes into the snapshot only if both its message and its time stamp are
            // present; for example, a topic with a stored message but no time stamp is left out.
            if (retainedMessageOptional.isPresent() && timeStampOptional.isPresent()) {
                retainedMessages.add(new RetainedMessageClusterCommand(RetainedMessageClusterCommandType.PUT, topic,
                        timeStampOptional.get(), retainedMessageOptional.get()));
            }
        }
        // The set is written through the inherited helper, and setState reads it back with the
        // matching read helper.
        writeOutputAndLicenses(retainedMessages, output);
    }

    @Override
    public void setState(InputStream input) throws Exception {
        // The snapshot is read as a raw HashSet, and its elements are treated as
        // RetainedMessageClusterCommand, which is what getState puts into it.
        HashSet<RetainedMessageClusterCommand> retainedMessages = readInputAndLicenses(HashSet.class, input);
        for (RetainedMessageClusterCommand retainedMessage : retainedMessages) {
            // Only the topic and message are passed on; the time stamp in each command is not
            // used, and this method removes no local topic that is absent from the snapshot.
            retainedMessageLocalPersistence.persist(retainedMessage.getTopic(), retainedMessage.getRetainedMessage());
        }
    }
}
