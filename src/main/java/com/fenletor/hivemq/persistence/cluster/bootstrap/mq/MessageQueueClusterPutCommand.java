/*
 * Holds one queued message bound for a client: its topic, QoS, payload, timestamp and id. The
 * receiver turns it back into a PUBLISH on the local queue, and state transfer builds one of these
 * for each locally queued entry.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap.mq;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * A queued message Pojo which is sent via jgroups between the cluster nodes.
 *
 */
public class MessageQueueClusterPutCommand implements MessageQueuePutCommand {

    private final String topic;
    private final String client;
    private final long timeStamp;
    private final String id;
    private final QoS qos;
    private final byte[] payload;

    public MessageQueueClusterPutCommand(String topic, String client, long timeStamp, String id, QoS qos, byte[] payload) {
        this.topic = topic;
        this.client = client;
        this.timeStamp = timeStamp;
        this.id = id;
        this.qos = qos;
        // The array is stored and returned as given, so later changes to it show in the command.
        this.payload = payload;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String getClient() {
        return client;
    }

    @Override
    public QoS getQos() {
        return qos;
    }

    @Override
    public byte[] getPayload() {
        return payload;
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
