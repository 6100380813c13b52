/*
 * Carries one PUBLISH's QoS, topic, payload and shared timestamp between nodes. The connection
 * serializes it and sends it, and the receiver turns it back into a PUBLISH.
 */
package com.fenletor.hivemq.communication.cluster;

import com.fenletor.hivemq.spi.message.QoS;

public class PublishClusterCommand implements PublishCommand {

    private final QoS qos;
    private final long timeStamp;
    private final String topic;
    private final byte[] payload;

    /**
     * The timestamp comes from the sending side, so every node that gets this command sees the
     * same value.
     */
    public PublishClusterCommand(final QoS qos, final long timeStamp, final String topic, final byte[] payload) {
        this.qos = qos;
        this.topic = topic;
        this.payload = payload;
        this.timeStamp = timeStamp;
    }

    @Override
    public QoS getQos() {
        return qos;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }
}
