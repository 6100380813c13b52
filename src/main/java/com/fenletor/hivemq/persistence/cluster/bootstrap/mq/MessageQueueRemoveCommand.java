package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.persistence.cluster.bootstrap.Command;

/**
 * The {@link MessageQueueClusterCommand} used when messages are
 * removed from the client session queue.
 *
 */
public interface MessageQueueRemoveCommand extends Command {

    /**
     * @return The {@link MessageQueueClusterRemoveCommandType}.
     */
    MessageQueueClusterRemoveCommandType getType();


    /**
     * @return The client id for whom the {@link #getType()} is sent.
     */
    String getClient();

    /**
     * @return The id of the message. This id is used to search the in flight
     *          message if the {@link #getType()} is
     *          {@link MessageQueueClusterRemoveCommandType#REMOVE}.
     */
    String getId();

    /**
     * @return The time stamp of this command.
     */
    long getTimeStamp();
}
