package com.fenletor.hivemq.spi.message;

/**
 * MQTT control packet types with their codes in bits 7-4 of the fixed header.
 */
public enum MessageType {
    CONNECT(1),
    CONNACK(2),
    PUBLISH(3),
    PUBACK(4),
    PUBREC(5),
    PUBREL(6),
    PUBCOMP(7),
    SUBSCRIBE(8),
    SUBACK(9),
    UNSUBSCRIBE(10),
    UNSUBACK(11),
    PINGREQ(12),
    PINGRESP(13),
    DISCONNECT(14);

    private final int type;

    MessageType(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * @throws IllegalArgumentException for a code that is no packet type (0, 15)
     */
    public static MessageType valueOf(final int type) {
        for (final MessageType messageType : values()) {
            if (messageType.type == type) {
                return messageType;
            }
        }
        throw new IllegalArgumentException(type + " is not a valid MQTT message type");
    }
}
