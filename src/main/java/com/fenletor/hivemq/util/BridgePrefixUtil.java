/*
 * Replaces a topic's leading prefix, or prepends the replacement when the search prefix is blank.
 */
package com.fenletor.hivemq.util;

import org.apache.commons.lang.StringUtils;

public class BridgePrefixUtil {
    public static String replacePrefix(String topic, String searchString, String replacement) {
        if (StringUtils.isBlank(searchString)) {
            return replacement + topic;
        }
        // Topics without the prefix come back unchanged.
        if (StringUtils.startsWith(topic, searchString)) {
            return StringUtils.replaceOnce(topic, searchString, replacement);
        }
        return topic;
    }
}
