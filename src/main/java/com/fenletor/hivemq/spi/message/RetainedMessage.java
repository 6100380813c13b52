/*
 * Holds a retained message's topic, payload bytes and QoS in final fields. Equality compares the
 * payload by content, so two instances built from equal arrays count as one entry in a hash set.
 */
package com.fenletor.hivemq.spi.message;

import java.util.Arrays;
import java.util.Objects;

/**
 * A retained message of a topic. Equality uses topic, payload and QoS.
 */
public class RetainedMessage {

    private final String topic;
    private final byte[] message;
    private final QoS qoS;

    public RetainedMessage(final String topic, final byte[] message, final QoS qoS) {
        this.topic = topic;
        // The array is stored as passed and getMessage returns that same instance, so later
        // changes to its bytes also change equals and hashCode.
        this.message = message;
        this.qoS = qoS;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getMessage() {
        return message;
    }

    public QoS getQoS() {
        return qoS;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RetainedMessage)) {
            return false;
        }
        final RetainedMessage that = (RetainedMessage) o;
        return Objects.equals(topic, that.topic) && Arrays.equals(message, that.message) && qoS == that.qoS;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Objects.hashCode(topic) + Arrays.hashCode(message)) + Objects.hashCode(qoS);
    }
}
