/*
 * An MQTT PUBREC packet, whose only data of its own is the inherited message id.
 */
package com.fenletor.hivemq.spi.message;

public class PUBREC extends MessageWithID {
}
