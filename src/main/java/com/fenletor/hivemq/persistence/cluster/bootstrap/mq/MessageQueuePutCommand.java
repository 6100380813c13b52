package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * The {@link MessageQueueClusterCommand} used when new messages are
 * queued. There are no subtypes required since this is the only supported
 * {@link MessageQueueClusterCommandType} for this command.
 *
 */
public interface MessageQueuePutCommand {


    /**
     * @return The topic of the {@link #getPayload()}.
     */
    String getTopic();

    /**
     * @return The client id for whom the {@link #getPayload()} is queued.
     */
    String getClient();

    /**
     * @return The {@link QoS} of the message. This is not relevant for
     *          everything queued on the client queue, but it makes sense to
     *          include it to every message since it will become relevant for
     *          the persistent queue.
     */
    QoS getQos();


    /**
     * @return The queued message.
     */
    byte[] getPayload();


    /**
     * @return The id this command.
     */
    String getId();

    /**
     * @return The time stamp of this command.
     */
    long getTimeStamp();
}
