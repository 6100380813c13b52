/*
 * Mirrors changes to clients' queued messages across the cluster by broadcasting put and remove
 * commands on the message-queue connection; nothing is stored or read here. offer and poll always
 * return null, and size and drainQueue always throw UnsupportedOperationException.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterConnection;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterPutCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterRemoveCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueClusterRemoveCommandType;
import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.google.inject.Inject;

import java.util.List;

public class ClientSessionQueuedMessagesClusterPersistenceImpl implements ClientSessionQueuedMessagesClusterPersistence {

    final MessageQueueClusterConnection connection;

    @Inject
    public ClientSessionQueuedMessagesClusterPersistenceImpl(MessageQueueClusterConnection connection){
        this.connection = connection;
    }

    @Override
    public PUBLISH offer(String client, PUBLISH publish, long timeStamp, String id) {
        final String topic = publish.getTopic();
        final QoS qos = publish.getQoS();
        final byte[] payload = publish.getPayload();
        // The command carries the publish's topic, QoS and payload plus the caller's timestamp and
        // id, not the PUBLISH object itself.
        final MessageQueueClusterPutCommand command = new MessageQueueClusterPutCommand(topic, client, timeStamp, id, qos, payload);
        connection.sendCommandToAllNodes(command);
        return null;
    }

    @Override
    public PUBLISH poll(String client) {
        final MessageQueueClusterRemoveCommandType type = MessageQueueClusterRemoveCommandType.POLL;
        // A poll carries a null id and this node's current time; removeAll below builds its
        // command the same way.
        final MessageQueueClusterRemoveCommand command = new MessageQueueClusterRemoveCommand(type, client, null, System.currentTimeMillis());
        connection.sendCommandToAllNodes(command);
        return null;
    }

    @Override
    public void removeAll(String client) {
        final MessageQueueClusterRemoveCommandType type = MessageQueueClusterRemoveCommandType.REMOVE_ALL;
        final MessageQueueClusterRemoveCommand command = new MessageQueueClusterRemoveCommand(type, client, null, System.currentTimeMillis());
        connection.sendCommandToAllNodes(command);
    }

    @Override
    public void remove(String client, String id, long timeStamp) {
        final MessageQueueClusterRemoveCommandType type = MessageQueueClusterRemoveCommandType.REMOVE;
        // Unlike poll and removeAll, remove passes on the caller's own id and timestamp unchanged.
        final MessageQueueClusterRemoveCommand command = new MessageQueueClusterRemoveCommand(type, client, id, timeStamp);
        connection.sendCommandToAllNodes(command);
    }

    @Override
    public long size(String client) {
        throw new UnsupportedOperationException("Size method is only supported in local client session message persistence.");
    }

    @Override
    public List<PUBLISH> drainQueue(String client) {
        // To clear a client's queue across the cluster, callers use removeAll, which broadcasts
        // REMOVE_ALL instead.
        throw new UnsupportedOperationException("Use remove all instead off drain queue, for cluster persistence.");
    }

}
