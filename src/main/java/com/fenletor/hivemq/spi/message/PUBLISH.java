package com.fenletor.hivemq.spi.message;

public class PUBLISH extends MessageWithID {

    private String topic;
    private byte[] payload;

    /**
     * An independent copy with the topic, payload, QoS, retain and duplicate flags and message id
     * of the original. The payload array is copied too.
     */
    public static PUBLISH copy(final PUBLISH original) {
        final PUBLISH copy = new PUBLISH();
        copy.setTopic(original.getTopic());
        copy.setPayload(original.getPayload() == null ? null : original.getPayload().clone());
        copy.setQoS(original.getQoS());
        copy.setRetain(original.isRetain());
        copy.setDuplicateDelivery(original.isDuplicateDelivery());
        copy.setMessageId(original.getMessageId());
        return copy;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }
}
