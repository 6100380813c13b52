/*
 * An MQTT PINGREQ control packet, adding no fields to those of Message.
 */
package com.fenletor.hivemq.spi.message;

public class PINGREQ extends Message {
}
