/*
 * Broadcasts retained-message commands to the other nodes over a JGroups channel that is also
 * handed to the inherited cluster group logic. Each command is serialized together with its class
 * information, so the receiving side can rebuild it without knowing its type in advance. A failed
 * send is logged and swallowed, so callers never see an exception.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.persistence.cluster.AbstractClusterGroupConnection;
import com.fenletor.hivemq.persistence.serializer.SerializationService;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link RetainedMessageClusterConnection} based
 * on the jgroups implementation.
 *
 */
public class RetainedMessageClusterConnectionImpl extends AbstractClusterGroupConnection implements RetainedMessageClusterConnection {


    /**
     * Group name this connection reports through getClusterGroupName.
     */
    public static String RETAINED_MESSAGE_CLUSTER_NAME = "retained_message_cluster";

    private final Logger log = LoggerFactory.getLogger(RetainedMessageClusterConnectionImpl.class);

    /**
     * The channel and serializer are kept here as well as passed to the superclass because
     * sendCommandToAllNodes uses them directly.
     */
    private final JChannel jChannel;
    private final SerializationService serializationService;

    public RetainedMessageClusterConnectionImpl(JChannel jChannel, SerializationService serializationService) {
        super(jChannel, serializationService);
        this.jChannel = jChannel;
        this.serializationService = serializationService;
    }


    @Override
    public String getClusterGroupName() {
        return RETAINED_MESSAGE_CLUSTER_NAME;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void sendCommandToAllNodes(RetainedMessageCommand retainedMessageCommand) {

        // A null destination makes JGroups deliver the message to every member of the group, and
        // the channel fills in the local address as the source.
        Message msg = new Message(null, null, serializationService.writeClassAndObject(retainedMessageCommand));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            // The exception is only logged at warn level and not rethrown, so this command is not
            // delivered and the caller continues as if nothing happened.
            log.warn("An exception occurred while sending a retained message {} command to all cluster nodes. ", retainedMessageCommand.getType(), e);
        }
        log.trace("Sent retained message cluster {} command to all nodes, for topic {}.",
                retainedMessageCommand.getType(), retainedMessageCommand.getTopic());
    }
}
