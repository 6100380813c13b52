/*
 * Holds the plugin performance monitoring setting and the Graphite metrics settings, all read by
 * Governator. Most getters return their field directly. The plugin flag is read through a
 * Supplier, and the metric prefix is turned into an Optional.
 */
package com.fenletor.hivemq.common.configuration;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.governator.annotations.Configuration;

import org.apache.commons.lang3.StringUtils;

public class Monitoring {

    Monitoring(){}

    /**
     * The flag is wrapped in a Supplier rather than held as a plain boolean; the default supplier
     * always yields false.
     */
    @Configuration(value = "plugin.performanceMonitoring", documentation = "Enable to monitor the performance of plugins. When enabled this will result in a significant performance loss.")
    private Supplier<Boolean> pluginPerformanceMonitoring = Suppliers.ofInstance(false);

    @Configuration(value = "graphite.enabled", documentation = "Enable the monitoring with Graphite", ignoreTypeMismatch = true)

	private boolean graphiteEnabled = false;
    /**
     * Host and port are held together in one string; the default points to port 2003 on the local
     * machine.
     */
    @Configuration(value = "graphite.url", documentation = "The Graphite URL. Must be in the format \"hostname:port\"")

	private String graphiteURL = "localhost:2003";
    @Configuration(value = "graphite.interval", documentation = "The interval for publishing metrics to Graphite in Seconds. Too low intervals could results in possible performance losses.")
    private int graphitePublishInterval = 10;

    @Configuration(value = "graphite.metricPrefix", documentation = "A prefix for every metric which is sent to the Graphite instance. Useful for distinguishing between different HiveMQ servers or when using a hosted Graphite service" +
            "to prefix the API Key")
    private String graphiteMetricPrefix = "";

    /**
     * Unboxes the value the supplier gives at the moment of each call.
     */
    public boolean getPluginPerformanceMonitoring() {
        return pluginPerformanceMonitoring.get();
    }

    public boolean isGraphiteEnabled() {
        return graphiteEnabled;
    }

    public String getGraphiteURL() {
        return graphiteURL;
    }

    public int getGraphitePublishInterval() {
        return graphitePublishInterval;
    }

    /**
     * StringUtils.isBlank treats null, "" and whitespace-only text as blank. So the default "" and
     * "   " both give absent, while "hq1" gives Optional.of("hq1"); the prefix is returned without
     * trimming.
     */
    public Optional<String> getGraphiteMetricPrefix() {
        if(StringUtils.isBlank(graphiteMetricPrefix)) return Optional.absent();
        return Optional.of(graphiteMetricPrefix);
    }
}
