/*
 * Handles messages arriving on the publish cluster channel. Each buffer is deserialized; licence
 * commands go to the handling inherited from ClusterReceiver. Any other object is taken as a
 * PublishCommand, rebuilt into a PUBLISH, dispatched to this node's clients and then stored
 * through the master node client sessions service with the sender's timestamp.
 */
package com.fenletor.hivemq.communication.cluster;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.persistence.cluster.ClusterReceiver;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.MasterNodeClientSessionsService;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.util.PublishDispatcher;
import com.google.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Provider;

import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishClusterReceiverImpl extends ClusterReceiver implements PublishClusterReceiver {

    private final Logger log = LoggerFactory.getLogger(PublishClusterReceiverImpl.class);

    private final SerializationService serializationService;
    /**
     * A Provider, so the dispatcher is fetched on each received message rather than when this
     * receiver is built.
     */
    private final Provider<PublishDispatcher> publishDispatcher;
    private final MasterNodeClientSessionsService masterNodeClientSessionsService;

    @Inject
    public PublishClusterReceiverImpl(SerializationService serializationService, final Provider<PublishDispatcher> publishDispatcher, final MasterNodeClientSessionsService masterNodeClientSessionsService, final LicenseInformation licenseInformation, final Provider<PublishClusterConnection> clusterConnectionProvider) {
        super(licenseInformation, serializationService, clusterConnectionProvider);
        this.serializationService = serializationService;
        this.publishDispatcher = publishDispatcher;
        this.masterNodeClientSessionsService = masterNodeClientSessionsService;
    }

    @Override
    public void receive(Message msg) {
        Object message = serializationService.readClassAndObject(msg.getBuffer());
        // Licence commands travel on this same channel, so they are checked before the cast to
        // PublishCommand below.
        if(message instanceof LicenceClusterCommand){
            processLicenceClusterCommand((LicenceClusterCommand) message, msg.src());
        } else {

            // Any object that is not a licence command is assumed to be a PublishCommand.
            final PublishCommand command = (PublishCommand) message;
            log.trace("Received pulish command from cluster, for topic: {}", command.getTopic());
            PUBLISH publish = new PUBLISH();
            publish.setPayload(command.getPayload());
            publish.setTopic(command.getTopic());
            publish.setQoS(command.getQos());
            // The command carries no message id, so every rebuilt PUBLISH gets the fixed id 1.
            publish.setMessageId(1);

            // The sender's timestamp is reused unchanged, so dispatching and session storage use
            // the same value as the originating node.
            long timestamp = command.getTimeStamp();
            publishDispatcher.get().sendClusterMessageToAllClients(publish, timestamp);
            masterNodeClientSessionsService.put(publish, timestamp);
        }
    }

    @Override
    public void getState(OutputStream output) throws Exception {
        // No state of its own is written; only the inherited licence-aware output helper runs,
        // with a null object.
        writeOutputAndLicenses(null, output);
    }

    @Override
    public void setState(InputStream input) throws Exception {
       // Reads back through the inherited helper with Object as the type, matching the null object
       // written by getState.
       readInputAndLicenses(Object.class, input);
    }
}
