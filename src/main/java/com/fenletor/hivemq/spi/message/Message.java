package com.fenletor.hivemq.spi.message;

/**
 * An MQTT control packet with the flags of its fixed header. The QoS defaults to AT_MOST_ONCE.
 */
public abstract class Message {

    private boolean duplicateDelivery;
    private boolean retain;
    private QoS qoS = QoS.AT_MOST_ONCE;

    public boolean isDuplicateDelivery() {
        return duplicateDelivery;
    }

    public void setDuplicateDelivery(final boolean duplicateDelivery) {
        this.duplicateDelivery = duplicateDelivery;
    }

    public boolean isRetain() {
        return retain;
    }

    public void setRetain(final boolean retain) {
        this.retain = retain;
    }

    public QoS getQoS() {
        return qoS;
    }

    public void setQoS(final QoS qoS) {
        this.qoS = qoS;
    }
}
