/*
 * A Servo MonitorRegistry that forwards each of its three calls to a JMX registry built with a
 * fixed name, so monitors registered here are exposed over JMX.
 */
package com.fenletor.hivemq.metrics;

import com.netflix.servo.MonitorRegistry;
import com.netflix.servo.jmx.JmxMonitorRegistry;
import com.netflix.servo.monitor.Monitor;

import java.util.Collection;

public class HiveMQMonitorRegistry implements MonitorRegistry {
    private static final String HIVEMQ_NAME = "com.fenletor.hivemq";

    /**
     * Each instance creates its own JMX registry at construction.
     */
    private final JmxMonitorRegistry delegate = new JmxMonitorRegistry(HIVEMQ_NAME);

    @Override
    public Collection<Monitor<?>> getRegisteredMonitors() {
        return delegate.getRegisteredMonitors();
    }

    @Override
    public void register(Monitor<?> monitor) {
        delegate.register(monitor);
    }

    @Override
    public void unregister(Monitor<?> monitor) {
        delegate.unregister(monitor);
    }
}
