package com.fenletor.hivemq.spi.message;

/**
 * A subscription topic filter with its QoS (null marks a refused subscription). Equality and hash
 * code use the topic string only.
 */
public class Topic {

    private final String topic;
    private final QoS qoS;

    public Topic(final String topic, final QoS qoS) {
        this.topic = topic;
        this.qoS = qoS;
    }

    /**
     * A topic with QoS AT_MOST_ONCE, e.g. to remove a subscription by its topic.
     */
    public static Topic topicFromString(final String topic) {
        return new Topic(topic, QoS.AT_MOST_ONCE);
    }

    public String getTopic() {
        return topic;
    }

    public QoS getQoS() {
        return qoS;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Topic)) {
            return false;
        }
        final String other = ((Topic) o).topic;
        return topic == null ? other == null : topic.equals(other);
    }

    @Override
    public int hashCode() {
        return topic == null ? 0 : topic.hashCode();
    }

    @Override
    public String toString() {
        return "Topic{topic='" + topic + "', qoS=" + qoS + "}";
    }
}
