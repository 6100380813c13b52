package com.fenletor.hivemq.persistence.cluster.bootstrap.retained;

import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.bootstrap.Command;

/**
 * The {@link com.fenletor.hivemq.persistence.RetainedMessage} Pojo which is sent via
 * jgroups between the cluster nodes.
 *
 */
public interface RetainedMessageCommand extends Command {


    /**
     * @return the type of the retained message.
     */
    RetainedMessageClusterCommandType getType();



    /**
     * @return The topic of the retained message or the topic which should be deleted
     * .
     */
    String getTopic();


    /**
     * @return The time stamp when the retained message command occurred.
     */
    long getTimeStamp();



    /**
     * @return The retained message when the {@link #getType()} is {@link RetainedMessageClusterCommandType#PUT}.
     */
    RetainedMessage getRetainedMessage();
}
