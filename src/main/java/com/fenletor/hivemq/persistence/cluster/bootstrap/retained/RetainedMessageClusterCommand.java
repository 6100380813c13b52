/*
 * Immutable value object carrying one retained-message change between cluster nodes: a PUT or
 * REMOVE type, the topic it applies to, the time stamp of the change and, for PUT, the retained
 * message itself. The receiver builds these for state transfer and reads them back when a
 * serialized command arrives.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.persistence.RetainedMessage;

/**
 * The {@link com.fenletor.hivemq.persistence.RetainedMessage} Pojo which is sent via
 * jgroups between the cluster nodes.
 *
 */
public class RetainedMessageClusterCommand implements RetainedMessageCommand {

    private final RetainedMessageClusterCommandType type;

    private final String topic;

    private final long timeStamp;

    private final RetainedMessage retainedMessage;

    /**
     * Nothing is validated here; for REMOVE the receiver never reads the retained message, so it
     * can be left null for that type.
     */
    public RetainedMessageClusterCommand(RetainedMessageClusterCommandType type, String topic, long timeStamp, RetainedMessage retainedMessage) {
        this.type = type;
        this.topic = topic;
        this.timeStamp = timeStamp;
        this.retainedMessage = retainedMessage;
    }


    @Override
    public RetainedMessageClusterCommandType getType() {
        return type;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public RetainedMessage getRetainedMessage() {
        return retainedMessage;
    }
}
