/*
 * An MQTT PUBCOMP packet, carrying only the message id from MessageWithID.
 */
package com.fenletor.hivemq.spi.message;

public class PUBCOMP extends MessageWithID {
}
