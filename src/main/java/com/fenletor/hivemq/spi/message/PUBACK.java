/*
 * An MQTT PUBACK packet, whose only added data is the inherited message id.
 */
package com.fenletor.hivemq.spi.message;

public class PUBACK extends MessageWithID {
}
