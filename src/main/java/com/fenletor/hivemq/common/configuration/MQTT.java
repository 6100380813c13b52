/*
 * Holds one MQTT behaviour switch, read by Governator from "mqtt.lwt.onEveryDisconnect" and
 * published to Servo as an informational monitor.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

public class MQTT {
	MQTT(){}

    @Configuration(value = "mqtt.lwt.onEveryDisconnect", ignoreTypeMismatch = true, documentation = "If this feature is enabled, HiveMQ will send Last-Will-And-Testament messages" +
                   "on all client disconnects, even graceful disconnects with a prior DISCONNECT message." +
                   "This is a non-standard MQTT behaviour, only enable it if you really want this behaviour")
    @Monitor(name = "mqtt.lwt.onEveryDisconnect", type = DataSourceType.INFORMATIONAL)
    private boolean lwtOnEveryDisconnect = false;

    /**
     * The default of false keeps the standard rule that a graceful DISCONNECT suppresses the
     * last-will message.
     */
    public boolean isLwtOnEveryDisconnect() {
        return lwtOnEveryDisconnect;
    }
}
