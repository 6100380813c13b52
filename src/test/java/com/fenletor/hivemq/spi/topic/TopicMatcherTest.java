package com.fenletor.hivemq.spi.topic;

import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TopicMatcherTest {

    private final TopicMatcher matcher = new TopicMatcher();

    /**
     * Each call passes the filter first and the topic second.
     */
    @Test
    public void wildcard_rules() throws Exception {
        assertTrue(matcher.matches("a/b", "a/b"));
        assertFalse(matcher.matches("a/b", "a/c"));
        assertFalse(matcher.matches("a/b", "a/b/c"));
        assertTrue(matcher.matches("a/+/c", "a/b/c"));
        assertFalse(matcher.matches("a/+", "a/b/c"));
        assertFalse(matcher.matches("a/+", "a"));
        assertTrue(matcher.matches("a/#", "a/b/c"));
        // "#" also matches its parent level, so "a/#" matches "a".
        assertTrue(matcher.matches("a/#", "a"));
        assertFalse(matcher.matches("a/#", "b/a"));
        assertTrue(matcher.matches("#", "a/b"));
        // "/x" has an empty first level, which "+" still matches.
        assertTrue(matcher.matches("+/+", "/x"));
        // Topics starting with "$" are expected not to match a leading "#" or "+"; only a filter
        // starting with "$SYS" reaches them.
        assertFalse(matcher.matches("#", "$SYS/broker/uptime"));
        assertFalse(matcher.matches("+/broker/uptime", "$SYS/broker/uptime"));
        assertTrue(matcher.matches("$SYS/#", "$SYS/broker/uptime"));
    }

    @Test
    public void invalid_filters_and_topics_throw() {
        // 65536 characters, one more than the 65535 maximum length of an MQTT UTF-8 string.
        final String tooLong = new String(new char[65536]).replace('\0', 'a');
        // Each pair is filter then topic. The cases cover a "#" that is not last, wildcards inside
        // a level, wildcards in the topic, empty strings, an over-long filter and a null topic.
        final String[][] invalid = {{"a/#/b", "a/x/b"}, {"a/b#", "a/b"}, {"a+/b", "a/b"}, {"", "a"},
                {"a/#", "a/+"}, {"#", "a/#"}, {"a", ""}, {tooLong, "a"}, {"a", null}};
        for (final String[] pair : invalid) {
            try {
                matcher.matches(pair[0], pair[1]);
                fail("no exception for " + pair[0] + " / " + pair[1]);
            } catch (InvalidTopicException expected) {
            }
        }
    }
}
