/*
 * Performs one update check: sends the broker's unique id and running version through
 * UpdateHTTPClient and logs whether a newer version exists. StartUpdateCheck runs it at start and
 * daily on a daemon thread. Only UpdateCheckException is caught here. Any other exception leaving
 * run ends the fixed-rate schedule, because a ScheduledExecutorService suppresses a task's later
 * runs after it throws.
 */
package com.fenletor.hivemq.jobs.update;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.jobs.HiveMQIdGenerator;
import com.fenletor.hivemq.jobs.update.client.UpdateHTTPClient;
import com.fenletor.hivemq.jobs.update.entity.UpdateRequest;
import com.fenletor.hivemq.jobs.update.entity.UpdateResponse;
import com.fenletor.hivemq.jobs.update.exception.UpdateCheckException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the update server whether a newer version exists and logs the answer.
 */
public class UpdateCheckJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckJob.class);

    private final UpdateHTTPClient updateHTTPClient;
    private final HiveMQIdGenerator hiveMQIdGenerator;
    private final Configurations configurations;

    @Inject
    UpdateCheckJob(final UpdateHTTPClient updateHTTPClient, final HiveMQIdGenerator hiveMQIdGenerator,
                   final Configurations configurations) {
        this.updateHTTPClient = updateHTTPClient;
        this.hiveMQIdGenerator = hiveMQIdGenerator;
        this.configurations = configurations;
    }

    @Override
    public void run() {
        // Read on each run, so every request carries the version that is currently configured.
        final String version = configurations.meta().getVersion();
        try {
            final UpdateResponse response = updateHTTPClient.checkForUpdate(
                    new UpdateRequest(hiveMQIdGenerator.getAndHandleUniqueID(), version));
            if (response.isUpdateAvailable()) {
                log.info("A new HiveMQ version is available: {} (running {})", response.getLatestVersion(), version);
            } else {
                log.info("HiveMQ {} is up to date (latest version {})", version, response.getLatestVersion());
            }
        } catch (final UpdateCheckException e) {
            log.info("Could not check for updates: {}", e.getMessage());
            log.debug("Original exception", e);
        }
    }
}
