/*
 * Holds one removal from a client's message queue, which the receiver applies to its local
 * persistence according to the type.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

/**
 * A Pojo sent via jgroups between the cluster nodes when queued messages are removed.
 *
 */
public class MessageQueueClusterRemoveCommand implements MessageQueueRemoveCommand {

    private final MessageQueueClusterRemoveCommandType type;
    private final String client;
    private final String id;
    /**
     * On the receiving side only the REMOVE type reads id and timeStamp; POLL and REMOVE_ALL use
     * the client alone.
     */
    private final long timeStamp;

    public MessageQueueClusterRemoveCommand(MessageQueueClusterRemoveCommandType type, String client, String id, long timeStamp) {
        this.type = type;
        this.client = client;
        this.id = id;
        this.timeStamp = timeStamp;
    }

    @Override
    public MessageQueueClusterRemoveCommandType getType() {
        return type;
    }

    @Override
    public String getClient() {
        return client;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }
}
