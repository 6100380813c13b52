/*
 * Creates the retained-message cluster connection for injection from the serialization service
 * and, when clustering is on, a JGroups channel. The channel is configured from cluster-retain.xml
 * in the config folder, and the retained-message receiver handles whatever arrives on it. The
 * global configuration decides per call whether a channel is built, and a failed build leaves the
 * connection without one rather than aborting.
 */
package com.fenletor.hivemq.persistence.ioc.provider.cluster;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterConnectionImpl;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterReceiver;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.util.PathUtils;
import com.google.inject.Inject;

import java.io.File;

import javax.inject.Provider;

import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetainedMessageClusterConnectionProvider implements Provider<RetainedMessageClusterConnection> {

    Logger log = LoggerFactory.getLogger(RetainedMessageClusterConnectionProvider.class);

    private final SerializationService serializationService;
    private final RetainedMessageClusterReceiver retainedMessageClusterReceiver;
    private final Configurations configurations;

    @Inject
    public RetainedMessageClusterConnectionProvider(SerializationService serializationService, RetainedMessageClusterReceiver retainedMessageClusterReceiver, Configurations configurations) {
        this.serializationService = serializationService;
        // The receiver is kept as injected; each channel built by get registers this same object.
        this.retainedMessageClusterReceiver = retainedMessageClusterReceiver;
        this.configurations = configurations;
    }


    @Override
    public RetainedMessageClusterConnection get() {


        // This remains null unless clustering is enabled and the JChannel constructor completes.
        JChannel jChannel = null;

        if(configurations.global().isClusterEnabled()) {
            try {
                // A new channel is created on every call to get, with its protocols read from the
                // XML file.
                jChannel = new JChannel(new File(PathUtils.getHiveMQConfigFolder(), "cluster-retain.xml"));
                jChannel.setReceiver(retainedMessageClusterReceiver);
                // The node ignores messages it sent itself, so its receiver sees only other
                // members' traffic.
                jChannel.setDiscardOwnMessages(true);
            } catch (Exception e) {
                // Construction errors are logged, not thrown, and the method continues to build
                // the connection.
                log.error("Could not create jChannel for retained message cluster. ", e);
            }
        }

        return new RetainedMessageClusterConnectionImpl(jChannel, serializationService);

    }
}
