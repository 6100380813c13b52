/*
 * At lifecycle warm-up, schedules MeasureResourceConsumption on its own single-thread scheduler at
 * the configured interval in seconds. When measurement is turned off in the global configuration,
 * it only logs.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.netflix.governator.annotations.WarmUp;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Measurement of resource consumption
 *
 *
 */
public class StartMeasureResourceConsumption {
    private final static Logger log = LoggerFactory.getLogger(StartMeasureResourceConsumption.class);
    
    private final MeasureResourceConsumption measureResourceConsumption;
    private final Configurations configurations;

    @Inject
    StartMeasureResourceConsumption(final MeasureResourceConsumption measureResourceConsumption,
                                    final Configurations configurations) {
        this.measureResourceConsumption = measureResourceConsumption;
        this.configurations = configurations;
    }

    /**
     * Runs when the lifecycle starts, after the settings have passed their checks.
     */
    @WarmUp
    public void start() {

        if (configurations.global().isMeasureResourcesConsumption()) {
            final long interval = configurations.global().getResourcesConsumptionInterval();
            log.debug("Measuring resource consumption with an interval of {} seconds", interval);

            // At a fixed rate with the interval as the first delay, an interval of 60 gives a
            // first line after 60 s, then one every 60 s. The single thread keeps runs from
            // overlapping, which the job's saved counters require. If a run throws, the executor
            // cancels every later run.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(measureResourceConsumption, interval, interval, TimeUnit.SECONDS);

        } else {
            log.debug("Resource consumption will not be measured");
        }
    }
}
