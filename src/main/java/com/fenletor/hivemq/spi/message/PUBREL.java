/*
 * A PUBREL packet with a message id, whose QoS starts at AT_LEAST_ONCE.
 */
package com.fenletor.hivemq.spi.message;

public class PUBREL extends MessageWithID {

    public PUBREL() {
        setQoS(QoS.AT_LEAST_ONCE);
    }
}
