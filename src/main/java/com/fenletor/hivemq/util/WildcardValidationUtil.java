package com.fenletor.hivemq.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates wildcards
 */
public class WildcardValidationUtil {

    public WildcardValidationUtil() {
    }


    public boolean validate(final String topicFilter) {
        // Trailing slashes are removed for the '+' check, so "a/+/" is checked as "a/+".
        String topic = StringUtils.stripEnd(topicFilter, "/");

        // '#' may appear only once, either as the whole filter or as the final "/#" level. "a/#"
        // passes; "a#", "#/#" and "a/#/" fail.
        if (topicFilter.contains("#") && (!StringUtils.endsWith(topicFilter, "/#") && topicFilter.length() > 1
                || StringUtils.countMatches(topicFilter, "#") > 1)) {
            // invalid subscription topics
            return false;
        }

        if (topic.contains("+")) {
            if (topic.length() == 1) {
                return true;
            }

            if (StringUtils.startsWith(topic, "+/")) {
                topic = StringUtils.substring(topic, 1);
            }

            if (StringUtils.endsWith(topic, "/+")) {
                topic = StringUtils.substring(topic, 0, -1);
            }

            // Once a leading "+/" and a trailing "/+" are trimmed, every remaining '+' must sit
            // between slashes. Doubling each slash lets adjacent levels match separately: "a/+/b"
            // passes, "a+/b" fails.
            return StringUtils.countMatches(topic.replace("/", "//"), "/+/") ==
                    StringUtils.countMatches(topic.replace("/", "//"), "+");
        }

        return true;
    }

}
