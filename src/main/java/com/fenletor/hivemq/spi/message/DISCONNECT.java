/*
 * Carries no fields of its own, only the header flags inherited from Message.
 */
package com.fenletor.hivemq.spi.message;

public class DISCONNECT extends Message {
}
