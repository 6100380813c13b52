/*
 * Provides the message-queue cluster connection, combining an optional JGroups channel with the
 * serialization service. get checks the global cluster flag and, when it is set, builds a channel
 * from cluster-mq.xml in the config folder. It registers the message-queue receiver on that
 * channel and stops the node from receiving its own messages. The connection is returned whether
 * or not a channel was created.
 */
package com.fenletor.hivemq.persistence.ioc.provider.cluster;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterConnectionImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterReceiver;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.Inject;

import java.io.File;

import javax.inject.Provider;

import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueueClusterConnectionProvider implements Provider<MessageQueueClusterConnection> {

    Logger log = LoggerFactory.getLogger(MessageQueueClusterConnectionProvider.class);

    private final SerializationService serializationService;
    private final MessageQueueClusterReceiver messageQueueClusterReceiver;
    private final Configurations configurations;

    @Inject
    public MessageQueueClusterConnectionProvider(SerializationService serializationService, MessageQueueClusterReceiver messageQueueClusterReceiver, Configurations configurations) {
        this.serializationService = serializationService;
        // The single injected receiver is shared by every channel that get creates.
        this.messageQueueClusterReceiver = messageQueueClusterReceiver;
        this.configurations = configurations;
    }

    @Override
    public MessageQueueClusterConnection get() {

        // Null is the result when clustering is off or setup fails, and it is passed on unchanged.
        JChannel jChannel = null;

        if(configurations.global().isClusterEnabled()) {
            try {
                // The stack file is resolved relative to the config folder, so the channel's
                // protocols come from that file rather than from code.
                jChannel = new JChannel(new File(PathUtils.getHiveMQConfigFolder(), "cluster-mq.xml"));
                jChannel.setReceiver(messageQueueClusterReceiver);
                // Without this, broadcasts from this node would loop back into its own receiver.
                jChannel.setDiscardOwnMessages(true);
            } catch (Exception e) {
                // The error is logged rather than propagated, so injection of the connection still
                // succeeds.
                log.error("Could not create jChannel for publish cluster. ", e);
            }
        }

        return new MessageQueueClusterConnectionImpl(jChannel, serializationService);
    }
}
