package com.fenletor.hivemq.spi.bridge;

import com.fenletor.hivemq.spi.message.QoS;

/**
 * A topic filter a bridge forwards, with its direction and the prefixes added on each side.
 */
public class TopicPattern {

    private String pattern;
    private QoS qoS;
    private Type type;
    private String localPrefix;
    private String remotePrefix;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    public QoS getQoS() {
        return qoS;
    }

    public void setQoS(final QoS qoS) {
        this.qoS = qoS;
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public String getLocalPrefix() {
        return localPrefix;
    }

    public void setLocalPrefix(final String localPrefix) {
        this.localPrefix = localPrefix;
    }

    public String getRemotePrefix() {
        return remotePrefix;
    }

    public void setRemotePrefix(final String remotePrefix) {
        this.remotePrefix = remotePrefix;
    }

    /**
     * IN: remote to local, OUT: local to remote, BOTH: either way.
     */
    public enum Type {
        IN,
        OUT,
        BOTH;

        /**
         * @param direction "in", "out" or "both", in any case
         * @throws IllegalArgumentException for any other text
         */
        public static Type from(final String direction) {
            for (final Type type : values()) {
                if (type.name().equalsIgnoreCase(direction)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown topic pattern direction " + direction);
        }
    }
}
