package com.fenletor.hivemq.spi.message;

/**
 * Supported MQTT protocol versions: 3.1 ("MQIsdp", level 3) and 3.1.1 ("MQTT", level 4).
 */
public enum ProtocolVersion {
    MQTTv3_1,
    MQTTv3_1_1
}
