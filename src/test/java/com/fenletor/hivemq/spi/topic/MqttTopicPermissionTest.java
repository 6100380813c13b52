/*
 * Checks MqttTopicPermission.implies. A granted permission is expected to cover a request only
 * when its filter covers the requested topic or filter, the requested QoS lies in the allowed set,
 * and the activity is allowed. request turns a single QoS into an ALLOWED_QOS through
 * ALLOWED_QOS.from, so both sides share one type.
 */
package com.fenletor.hivemq.spi.topic;

import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission.ALLOWED_ACTIVITY;
import com.fenletor.hivemq.spi.topic.MqttTopicPermission.ALLOWED_QOS;
import org.junit.Test;

import static com.fenletor.hivemq.spi.topic.MqttTopicPermission.ALLOWED_ACTIVITY.PUBLISH;
import static com.fenletor.hivemq.spi.topic.MqttTopicPermission.ALLOWED_ACTIVITY.SUBSCRIBE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MqttTopicPermissionTest {

    private static MqttTopicPermission granted(final String topic, final ALLOWED_QOS qos, final ALLOWED_ACTIVITY activity) {
        return new MqttTopicPermission(topic, qos, activity);
    }

    private static MqttTopicPermission request(final String topic, final QoS qos, final ALLOWED_ACTIVITY activity) {
        return new MqttTopicPermission(topic, ALLOWED_QOS.from(qos), activity);
    }

    @Test
    public void implies_covers_topic_qos_and_activity() {
        final MqttTopicPermission all = granted("a/#", ALLOWED_QOS.ALL, ALLOWED_ACTIVITY.ALL);
        assertTrue(all.implies(request("a/b/c", QoS.EXACTLY_ONCE, PUBLISH)));
        assertTrue(all.implies(request("a/+/c", QoS.AT_MOST_ONCE, SUBSCRIBE)));
        assertTrue(all.implies(request("a/#", QoS.AT_MOST_ONCE, SUBSCRIBE)));
        assertFalse(all.implies(request("b", QoS.AT_MOST_ONCE, PUBLISH)));
        // The requested "#" reaches topics outside "a/", so "a/#" does not cover it.
        assertFalse(all.implies(request("#", QoS.AT_MOST_ONCE, SUBSCRIBE)));

        final MqttTopicPermission plus = granted("a/+", ALLOWED_QOS.ZERO_ONE, PUBLISH);
        assertTrue(plus.implies(request("a/b", QoS.AT_LEAST_ONCE, PUBLISH)));
        // ZERO_ONE admits QoS 0 and 1, so QoS 2 is refused.
        assertFalse(plus.implies(request("a/b", QoS.EXACTLY_ONCE, PUBLISH)));
        assertFalse(plus.implies(request("a/b", QoS.AT_MOST_ONCE, SUBSCRIBE)));
        // "+" spans exactly one level, so "a/b/c" is outside "a/+".
        assertFalse(plus.implies(request("a/b/c", QoS.AT_MOST_ONCE, PUBLISH)));

        final MqttTopicPermission sub = granted("a/+", ALLOWED_QOS.ALL, SUBSCRIBE);
        assertTrue(sub.implies(request("a/+", QoS.AT_MOST_ONCE, SUBSCRIBE)));
        // A wildcard request is covered only if every topic it can match is covered: "a/#" also
        // reaches "a/b/c", which "a/+" does not.
        assertFalse(sub.implies(request("a/#", QoS.AT_MOST_ONCE, SUBSCRIBE)));
        assertFalse(granted("a/b", ALLOWED_QOS.ALL, SUBSCRIBE).implies(request("a/+", QoS.AT_MOST_ONCE, SUBSCRIBE)));
    }
}
