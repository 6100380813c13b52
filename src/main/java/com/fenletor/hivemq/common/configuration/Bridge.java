/*
 * Holds the two bridge settings, each filled by Governator from a "bridge." property and left at
 * its field default when the property is unset; the notification topic is also exposed to Servo
 * monitoring as an informational value.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

public class Bridge {
	Bridge(){}

    @Configuration(value = "bridge.notificationTopic")
    @Monitor(name = "bridge.notificationTopic", type = DataSourceType.INFORMATIONAL)
    private String notificationTopic = "$SYS/broker/connection/${clientId}/state";

    /**
     * The pause is in seconds, so the default of 3 waits three seconds before the next address is
     * tried.
     */
    @Configuration(value = "bridge.nextAddressPause", ignoreTypeMismatch = true,
                   documentation = "The pause in seconds between connecting to the next address if round robin is configured")
    private int connectionPause = 3;

    public String getNotificationTopic() {
        return notificationTopic;
    }

    public int connectionPause() {
        return connectionPause;
    }
}
