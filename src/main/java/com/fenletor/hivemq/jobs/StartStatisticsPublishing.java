/*
 * At warm-up, schedules two periodic jobs on separate single-thread schedulers: statistics
 * callbacks every statistics callback interval, and $SYS topic publishing every sys interval, both
 * in seconds. $SYS publishing needs statistics to be enabled as well as its own switch, and with
 * statistics off it only logs a warning. Both schedulers are created with the instance and are
 * shut down by stop, which runs before the instance is destroyed.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.netflix.governator.annotations.WarmUp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Jobs for Statistics callbacks and publishing on $SYS topics
 *
 *
 */
public class StartStatisticsPublishing {

    private final static Logger log = LoggerFactory.getLogger(StartStatisticsPublishing.class);

    private final PublishSYSJob publishSYSJob;
    private final Configurations configurations;
    private final CallbackStatisticsJob statisticsJob;
    /**
     * Each job has its own thread, so a long run of one job does not delay the other.
     */
    private final ScheduledExecutorService statisticsExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService sysExecutor = Executors.newSingleThreadScheduledExecutor();

    @Inject
    StartStatisticsPublishing(final PublishSYSJob publishSYSJob,
                              final Configurations configurations, final CallbackStatisticsJob statisticsJob) {
        this.publishSYSJob = publishSYSJob;
        this.configurations = configurations;
        this.statisticsJob = statisticsJob;
    }

    /**
     * Runs when the lifecycle starts, after the settings have passed their checks.
     */
    @WarmUp
    public void start() {
        // Start statistics Job
        if (configurations.global().isStatisticsEnabled()) {
            long statisticsCallbackInterval = configurations.global().getStatisticsCallbackInterval();

            // The first run waits one full interval, so 10 gives runs at 10 s, 20 s and 30 s.
            // CallbackStatisticsJob returns without waiting for its callbacks, so slow callbacks
            // do not hold this thread.
            statisticsExecutor.scheduleAtFixedRate(statisticsJob, statisticsCallbackInterval, statisticsCallbackInterval, TimeUnit.SECONDS);
            log.info("Activating statistics callbacks with an interval of {} seconds", statisticsCallbackInterval);
        } else {
            log.info("Statistics callbacks are disabled");
        }

        // Start the SYS Publishing ,So start the $SYS Topic.
        startSYSPublishing(publishSYSJob, configurations);
    }

    @PreDestroy
    public void stop() {
        // shutdownNow cancels the pending periodic runs and interrupts any run in progress,
        // without waiting for it to finish.
        statisticsExecutor.shutdownNow();
        sysExecutor.shutdownNow();
    }

    /**
     * Starts the SYS Publishing.
     *
     * @param publishSYSJob
     * @param configurations
     */
    private void startSYSPublishing(final PublishSYSJob publishSYSJob, final Configurations configurations) {
        if (configurations.global().isSysEnabled()) {
            // Both flags are required. With sys on and statistics off, nothing is scheduled and a
            // warning is logged.
            if (configurations.global().isStatisticsEnabled()) {
                long sysInterval = configurations.global().getSysInterval();
                log.info("Activating $SYS topics with an interval of {} seconds", sysInterval);

                // This is the only place the sys executor gets work. If start never ran, stop just
                // shuts down an idle executor.
                sysExecutor.scheduleAtFixedRate(publishSYSJob, sysInterval, sysInterval, TimeUnit.SECONDS);
            } else {
                log.warn("Cannot enable system topics because statistics are disabled");
            }
        } else {
            log.info("system topics are disabled and can not be subscribed");
        }
    }
}
