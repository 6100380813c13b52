/*
 * Supplies the cluster connection for client-session subscriptions by joining a JGroups channel
 * with the serialization service. With clustering enabled in the global configuration, get creates
 * a channel from the protocol stack in cluster-sub.xml under the config folder. It attaches the
 * injected subscription receiver and wraps the channel and serializer together. With clustering
 * off, the connection gets no channel.
 */
package com.fenletor.hivemq.persistence.ioc.provider.cluster;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterConnectionImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterReceiver;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.Inject;

import java.io.File;

import javax.inject.Provider;

import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionSubscriptionConnectionProvider implements Provider<ClientSessionSubscriptionClusterConnection> {

    Logger log = LoggerFactory.getLogger(ClientSessionSubscriptionConnectionProvider.class);

    private final SerializationService serializationService;
    private final ClientSessionSubscriptionClusterReceiver clientSessionSubscriptionClusterReceiver;
    private final Configurations configurations;

    @Inject
    public ClientSessionSubscriptionConnectionProvider(SerializationService serializationService, ClientSessionSubscriptionClusterReceiver clientSessionSubscriptionClusterReceiver, Configurations configurations) {
        this.serializationService = serializationService;
        // The receiver is injected directly rather than through a Provider, so one receiver
        // instance is fixed when this provider is constructed.
        this.clientSessionSubscriptionClusterReceiver = clientSessionSubscriptionClusterReceiver;
        this.configurations = configurations;
    }

    @Override
    public ClientSessionSubscriptionClusterConnection get() {

        // Left null if clustering is disabled or if building the channel throws.
        JChannel jChannel = null;

        if (configurations.global().isClusterEnabled()) {
            try {
                // Each call to get opens a new channel from the XML stack file; a missing or
                // unreadable file ends up in the catch below.
                jChannel = new JChannel(new File(PathUtils.getHiveMQConfigFolder(), "cluster-sub.xml"));
                jChannel.setReceiver(clientSessionSubscriptionClusterReceiver);
                // Messages this channel sends are not handed back to its own receiver.
                jChannel.setDiscardOwnMessages(true);
            } catch (Exception e) {
                // The exception is logged and swallowed, so the caller still gets a connection,
                // holding a null channel if the JChannel constructor failed.
                log.error("Could not create jChannel for client session subscription cluster. ", e);
            }
        }

        return new ClientSessionSubscriptionClusterConnectionImpl(jChannel, serializationService);
    }
}
