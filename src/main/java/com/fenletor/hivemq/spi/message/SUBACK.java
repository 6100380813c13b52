/*
 * A SUBACK packet: the message id of the answered SUBSCRIBE plus one granted-QoS byte per
 * requested topic.
 */
package com.fenletor.hivemq.spi.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Granted QoS per topic: 0, 1, 2, or 0x80 for a refused subscription.
 */
public class SUBACK extends MessageWithID {

    private List<Byte> grantedQos = new ArrayList<>();

    public SUBACK() {
    }

    public SUBACK(final int messageId, final List<Byte> grantedQos) {
        setMessageId(messageId);
        // The list is kept as passed rather than copied, so later changes by the caller show
        // through getGrantedQos.
        this.grantedQos = grantedQos;
    }

    public List<Byte> getGrantedQos() {
        return grantedQos;
    }

    public void setGrantedQos(final List<Byte> grantedQos) {
        this.grantedQos = grantedQos;
    }
}
