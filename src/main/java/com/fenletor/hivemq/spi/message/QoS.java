package com.fenletor.hivemq.spi.message;

/**
 * MQTT Quality of Service levels 0, 1 and 2.
 */
public enum QoS {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    private final int qosNumber;

    QoS(final int qosNumber) {
        this.qosNumber = qosNumber;
    }

    public int getQosNumber() {
        return qosNumber;
    }

    /**
     * @throws IllegalArgumentException for a number other than 0, 1 or 2
     */
    public static QoS valueOf(final int qosNumber) {
        for (final QoS qoS : values()) {
            if (qoS.qosNumber == qosNumber) {
                return qoS;
            }
        }
        throw new IllegalArgumentException(qosNumber + " is not a valid Quality of Service. Legal Qualities of Service are 0,1,2.");
    }
}
