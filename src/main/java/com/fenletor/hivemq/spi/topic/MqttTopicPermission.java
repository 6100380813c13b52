package com.fenletor.hivemq.spi.topic;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * Permission to publish and/or subscribe on a topic filter with a set of QoS levels.
 */
public class MqttTopicPermission {

    private final String topic;
    private final ALLOWED_QOS qos;
    private final ALLOWED_ACTIVITY activity;

    public MqttTopicPermission(final String topic, final ALLOWED_QOS qos, final ALLOWED_ACTIVITY activity) {
        this.topic = topic;
        this.qos = qos;
        this.activity = activity;
    }

    /**
     * True if this permission covers the requested one: its topic filter matches every topic the
     * requested topic (or filter) stands for, it allows each requested QoS level and the requested
     * activity.
     */
    public boolean implies(final MqttTopicPermission requested) {
        if (requested == null) {
            return false;
        }
        final boolean activityCovered = activity == ALLOWED_ACTIVITY.ALL || activity == requested.activity;
        final boolean qosCovered = (qos.levels & requested.qos.levels) == requested.qos.levels;
        return activityCovered && qosCovered && TopicMatcher.covers(topic, requested.topic);
    }

    /**
     * Sets of QoS levels, as a bit per level.
     */
    public enum ALLOWED_QOS {
        ZERO(1),
        ONE(2),
        TWO(4),
        ZERO_ONE(3),
        ONE_TWO(6),
        ZERO_TWO(5),
        ALL(7);

        private final int levels;

        ALLOWED_QOS(final int levels) {
            this.levels = levels;
        }

        /**
         * The set holding just the given level.
         */
        public static ALLOWED_QOS from(final QoS qoS) {
            switch (qoS) {
                case AT_MOST_ONCE:
                    return ZERO;
                case AT_LEAST_ONCE:
                    return ONE;
                default:
                    return TWO;
            }
        }
    }

    public enum ALLOWED_ACTIVITY {
        PUBLISH,
        SUBSCRIBE,
        ALL
    }
}
