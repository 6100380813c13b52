/*
 * Builds the publish cluster connection. When clustering is enabled in the global configuration,
 * it creates a JChannel from cluster-pub.xml in the config folder given by PathUtils. It attaches
 * the shared publish receiver and stops the node from getting its own messages. Otherwise, or when
 * channel creation fails, the connection is built around a null channel.
 */
package com.fenletor.hivemq.communication.cluster.provider;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.communication.cluster.ClusterSubscriptionService;
import com.fenletor.hivemq.communication.cluster.PublishClusterConnection;
import com.fenletor.hivemq.communication.cluster.PublishClusterConnectionImpl;
import com.fenletor.hivemq.communication.cluster.PublishClusterReceiver;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.Inject;

import java.io.File;

import javax.inject.Provider;

import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishClusterConnectionProvider implements Provider<PublishClusterConnection> {

    Logger log = LoggerFactory.getLogger(PublishClusterConnectionProvider.class);

    private final SerializationService serializationService;
    private final PublishClusterReceiver publishClusterReceiver;
    private final ClusterSubscriptionService clusterSubscriptionService;
    private final Configurations configurations;

    @Inject
    public PublishClusterConnectionProvider(SerializationService serializationService, PublishClusterReceiver publishClusterReceiver, ClusterSubscriptionService clusterSubscriptionService, Configurations configurations) {
        this.serializationService = serializationService;
        this.publishClusterReceiver = publishClusterReceiver;
        this.clusterSubscriptionService = clusterSubscriptionService;
        this.configurations = configurations;
    }

    @Override
    public PublishClusterConnection get() {
        JChannel jChannel = null;
        if(configurations.global().isClusterEnabled()){
            try {
                jChannel = new JChannel(new File(PathUtils.getHiveMQConfigFolder(), "cluster-pub.xml"));
                jChannel.setReceiver(publishClusterReceiver);
                // Discarding own messages keeps a broadcast from sendCommandToAllNodes from being
                // received and dispatched again on the node that sent it.
                jChannel.setDiscardOwnMessages(true);
            } catch (Exception e) {
                // The error is logged and not rethrown, so get still returns a connection, holding
                // a null channel.
                log.error("Could not create jChannel for publish cluster. ", e);
            }
        }
        // Each call makes a new connection object, while the receiver and services stored in this
        // provider are shared by all of them.
        return new PublishClusterConnectionImpl(jChannel, serializationService, clusterSubscriptionService);
    }
}
