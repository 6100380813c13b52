package com.fenletor.hivemq.spi.bridge;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * Where a bridge publishes its connection state. The topic may contain #{clientId}.
 */
public class Notification {

    private final String topic;
    private final QoS qoS;

    public Notification(final String topic, final QoS qoS) {
        this.topic = topic;
        this.qoS = qoS;
    }

    public String getTopic() {
        return topic;
    }

    public QoS getQoS() {
        return qoS;
    }
}
