/*
 * Exposes the broker version from the "version" property, falling back to "Development Snapshot"
 * when it is unset, and publishes it as an informational Servo monitor.
 */
package com.fenletor.hivemq.common.configuration;

import com.netflix.governator.annotations.Configuration;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

public class Meta {

    @Configuration("version")
    @Monitor(name = "version", type = DataSourceType.INFORMATIONAL)
    private String version = "Development Snapshot";

    public String getVersion() {
        return version;
    }
}
