/*
 * Builds the client-session cluster connection for dependency injection by pairing a JGroups
 * channel with the serialization service. When clustering is enabled in the global configuration,
 * get loads the channel's protocol stack from cluster-client.xml in the config folder that
 * PathUtils returns. It then attaches the receiver, so incoming cluster messages reach it. With
 * clustering off, the connection is built without a channel.
 */
package com.fenletor.hivemq.persistence.ioc.provider.cluster;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterConnectionImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterReceiver;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.Inject;

import java.io.File;

import javax.inject.Provider;

import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionClusterConnectionProvider implements Provider<ClientSessionClusterConnection> {

    Logger log = LoggerFactory.getLogger(ClientSessionClusterConnectionProvider.class);

    private final SerializationService serializationService;
    private final ClientSessionClusterReceiver clientSessionClusterReceiver;
    private final Configurations configurations;

    @Inject
    public ClientSessionClusterConnectionProvider(SerializationService serializationService, Provider<ClientSessionClusterReceiver> clientSessionClusterReceiver, Configurations configurations) {
        this.serializationService = serializationService;
        // The receiver provider is resolved once, here in the constructor, so every connection
        // this provider builds gives its channel the same receiver instance.
        this.clientSessionClusterReceiver = clientSessionClusterReceiver.get();
        this.configurations = configurations;
    }

    @Override
    public ClientSessionClusterConnection get() {

        // This stays null when clustering is off or channel setup throws, and that null is what
        // reaches the connection.
        JChannel jChannel = null;

        if(configurations.global().isClusterEnabled()) {
            try {
                jChannel = new JChannel(new File(PathUtils.getHiveMQConfigFolder(), "cluster-client.xml"));
                jChannel.setReceiver(clientSessionClusterReceiver);
                // JGroups will not deliver this node's own broadcasts back to its receiver.
                jChannel.setDiscardOwnMessages(true);
            } catch (Exception e) {
                // The failure is logged rather than rethrown, so get still returns a connection to
                // the caller.
                log.error("Could not create jChannel for client session cluster. ", e);
            }
        }

        return new ClientSessionClusterConnectionImpl(jChannel, serializationService);
    }
}
