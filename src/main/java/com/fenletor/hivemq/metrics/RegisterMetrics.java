/*
 * At lifecycle warm-up, registers the statistics object, the configuration metadata and per-plugin
 * version, description and author values in Servo's default registry, which the static block
 * points at HiveMQMonitorRegistry so they surface over JMX. When Graphite monitoring is enabled,
 * it also starts Servo's poll scheduler, which periodically polls every registered monitor and
 * sends the values to Graphite through an asynchronous observer. The three injected dependencies
 * are only read, never changed.
 */
package com.fenletor.hivemq.metrics;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.plugin.PluginInformation;
import com.fenletor.hivemq.plugin.PluginInformationStore;
import com.fenletor.hivemq.spi.statistics.HiveMQStatistics;
import com.google.common.collect.ImmutableSet;
import com.netflix.governator.annotations.WarmUp;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.BasicInformational;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.publish.AsyncMetricObserver;
import com.netflix.servo.publish.BasicMetricFilter;
import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.MonitorRegistryMetricPoller;
import com.netflix.servo.publish.PollRunnable;
import com.netflix.servo.publish.PollScheduler;
import com.netflix.servo.publish.graphite.GraphiteMetricObserver;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterMetrics {
    private static final Logger log = LoggerFactory.getLogger(RegisterMetrics.class);
    /**
     * Servo reads this system property to choose which class to instantiate as its default monitor
     * registry.
     */
    private static final String MONITOR_PROPERTY_NAME = "com.netflix.servo.DefaultMonitorRegistry.registryClass";

    static {
        // Servo's default registry is replaced by the HiveMQ JMX registry
        System.setProperty(MONITOR_PROPERTY_NAME, HiveMQMonitorRegistry.class.getCanonicalName());
    }

    private final HiveMQStatistics hiveMQStatistics;
    private final Configurations configurations;
    private final PluginInformationStore pluginInformationStore;

    @Inject
    public RegisterMetrics(final HiveMQStatistics hiveMQStatistics, final Configurations configurations, final PluginInformationStore pluginInformationStore) {
        this.hiveMQStatistics = hiveMQStatistics;
        this.configurations = configurations;
        this.pluginInformationStore = pluginInformationStore;
    }

    /**
     * This relies on the static block having installed the JMX registry before the first
     * registration. Runs when the lifecycle starts, after the settings have passed their checks.
     */
    @WarmUp
    public void start() {
        // Servo collects the annotated monitors of each object and registers them in the default
        // registry under the given id.
        Monitors.registerObject("statistics",hiveMQStatistics);
        Monitors.registerObject("configuration",configurations.meta());
        registerPluginInformation();
        startGraphiteMetricPublisher();
    }

    private void registerPluginInformation() {

        // An empty store registers no plugin monitors.
        for (final PluginInformation pluginInformation : pluginInformationStore.getPluginsInformation()) {

            final Set<BasicInformational> jmxInfosForPlugin = getJMXInfosForPlugin(pluginInformation);
            for (final BasicInformational basicInformational : jmxInfosForPlugin) {
                DefaultMonitorRegistry.getInstance().register(basicInformational);
            }
        }

    }

    /**
     * The three monitors share the name "plugins" and the pluginname tag and differ only in the
     * "plugins" tag value, so for plugin "foo" they are tagged version/foo, description/foo and
     * author/foo.
     */
    private Set<BasicInformational> getJMXInfosForPlugin(final PluginInformation pluginInformation) {
        final ImmutableSet.Builder<BasicInformational> builder = ImmutableSet.builder();

        final BasicInformational versionInformation = new BasicInformational(
                new MonitorConfig.Builder("plugins")
                        .withTag("plugins", "version")
                        .withTag("pluginname", pluginInformation.getName()).build());
        versionInformation.setValue(pluginInformation.getVersion());
        builder.add(versionInformation);


        final BasicInformational descriptionInformation = new BasicInformational(
                new MonitorConfig.Builder("plugins")
                        .withTag("plugins", "description")
                        .withTag("pluginname", pluginInformation.getName()).build());
        descriptionInformation.setValue(pluginInformation.getDescription());
        builder.add(descriptionInformation);


        final BasicInformational authorInformation = new BasicInformational(
                new MonitorConfig.Builder("plugins")
                        .withTag("plugins", "author")
                        .withTag("pluginname", pluginInformation.getName()).build());
        authorInformation.setValue(pluginInformation.getAuthor());
        builder.add(authorInformation);
        return builder.build();
    }

    private void startGraphiteMetricPublisher() {

        // When Graphite is disabled, no scheduler is started and nothing is published.
        if (configurations.monitoring().isGraphiteEnabled()) {
            String graphiteURL = configurations.monitoring().getGraphiteURL();
            log.info("Starting Graphite publishing to {}", graphiteURL);
            PollScheduler scheduler = PollScheduler.getInstance();
            // The scheduler is started before the poller is added to it.
            scheduler.start();
            // Without a configured prefix, null is passed to the observer.
            String metricPrefix = configurations.monitoring().getGraphiteMetricPrefix().orNull();
            MetricObserver graphiteObserver = new GraphiteMetricObserver(metricPrefix, graphiteURL);
            // Wrapping the observer moves the Graphite writes onto the async observer's own queue,
            // so a slow Graphite endpoint does not hold up the poll run.
            MetricObserver observer = async("graphite", graphiteObserver);
            // The no-argument poller reads Servo's default registry, and MATCH_ALL lets every
            // metric through, including the JMX-registered ones above.
            PollRunnable pollRunnable = new PollRunnable(new MonitorRegistryMetricPoller(), BasicMetricFilter.MATCH_ALL, observer);
            // The configured interval is taken as seconds.
            scheduler.addPoller(
                    pollRunnable,
                    configurations.monitoring().getGraphitePublishInterval(),
                    TimeUnit.SECONDS);

        }

    }

    private MetricObserver async(final String name, final MetricObserver observer) {
        // The async observer buffers at most 100 pending updates.
        final int queueSize = 100;
        return new AsyncMetricObserver(name, observer, queueSize);
    }

}
