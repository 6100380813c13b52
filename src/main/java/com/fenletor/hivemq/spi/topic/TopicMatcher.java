package com.fenletor.hivemq.spi.topic;

import com.fenletor.hivemq.spi.topic.exception.InvalidTopicException;

import javax.inject.Singleton;

/**
 * Matches MQTT topic filters against topics. '+' matches exactly one level, '#' (only as the last
 * level) matches the parent level and all remaining levels. A filter starting with a wildcard does
 * not match a topic starting with '$'.
 */
@Singleton
public class TopicMatcher {

    private static final int MAX_LENGTH = 65535;

    /**
     * @param filter a topic filter, may contain wildcards
     * @param topic  a concrete topic, must not contain wildcards
     * @throws InvalidTopicException if the filter or topic is empty, too long or malformed
     */
    public boolean matches(final String filter, final String topic) throws InvalidTopicException {
        validate(filter, true);
        validate(topic, false);
        if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) {
            return false;
        }
        return covers(filter, topic);
    }

    private static void validate(final String topic, final boolean wildcardsAllowed) throws InvalidTopicException {
        if (topic == null || topic.isEmpty() || topic.length() > MAX_LENGTH || topic.indexOf('\u0000') >= 0) {
            throw new InvalidTopicException("Invalid topic " + topic);
        }
        final String[] levels = topic.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.equals("+") || (level.equals("#") && i == levels.length - 1)) {
                if (!wildcardsAllowed) {
                    throw new InvalidTopicException("Wildcards are not allowed in topic " + topic);
                }
            } else if (level.contains("+") || level.contains("#")) {
                throw new InvalidTopicException("Invalid use of wildcards in " + topic);
            }
        }
    }

    /**
     * True if every topic the second filter (or topic) matches is matched by the first filter.
     */
    static boolean covers(final String filter, final String other) {
        final String[] filterLevels = filter.split("/", -1);
        final String[] otherLevels = other.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            final String level = filterLevels[i];
            if (level.equals("#")) {
                return true;
            }
            if (i >= otherLevels.length || otherLevels[i].equals("#")) {
                return false;
            }
            if (!level.equals("+") && !level.equals(otherLevels[i])) {
                return false;
            }
        }
        return filterLevels.length == otherLevels.length;
    }
}
