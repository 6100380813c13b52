/*
 * Broadcasts message queue put and remove commands to every member of the JGroups channel. Each
 * command is serialized together with its class by the serialization service and sent as one
 * message with no destination. The channel and serializer are kept here and are also handed to the
 * base class, which gets the group name message_queue_cluster from getClusterGroupName.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.persistence.cluster.AbstractClusterGroupConnection;
import com.fenletor.hivemq.persistence.serializer.SerializationService;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the {@link MessageQueueClusterConnection} based
 * on the jgroups implementation.
 *
 */
public class MessageQueueClusterConnectionImpl extends AbstractClusterGroupConnection implements MessageQueueClusterConnection {

    public static String MESSAGE_QUEUE_CLUSTER_NAME = "message_queue_cluster";

    private final Logger log = LoggerFactory.getLogger(MessageQueueClusterConnectionImpl.class);

    private final JChannel jChannel;
    private final SerializationService serializationService;

    public MessageQueueClusterConnectionImpl(JChannel jChannel, SerializationService serializationService) {
        super(jChannel, serializationService);
        this.jChannel = jChannel;
        this.serializationService = serializationService;
    }

    @Override
    public String getClusterGroupName() {
        return MESSAGE_QUEUE_CLUSTER_NAME;
    }

    @Override
    public void sendCommandToAllNodes(MessageQueuePutCommand command) {
        send(command);
        log.trace("Sent message queue put command to all nodes, for client {}.", command.getClient());
    }

    @Override
    public void sendCommandToAllNodes(MessageQueueRemoveCommand command) {
        send(command);
        log.trace("Sent message queue {} command to all nodes, for client {}.", command.getType(), command.getClient());
    }

    private void send(Object command) {
        // A null destination makes JGroups send the message to all members of the cluster, and the
        // channel fills in the null source itself.
        Message msg = new Message(null, null, serializationService.writeClassAndObject(command));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            // Send failures are logged and swallowed, so callers of sendCommandToAllNodes never
            // see an exception and the command is not sent again.
            log.warn("An exception occurred while sending a message queue command to all cluster nodes. ", e);
        }
    }
}
