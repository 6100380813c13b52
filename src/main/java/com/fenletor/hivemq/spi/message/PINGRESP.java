/*
 * An MQTT PINGRESP control packet, adding no fields to those of Message.
 */
package com.fenletor.hivemq.spi.message;

public class PINGRESP extends Message {
}
