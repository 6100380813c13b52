package com.fenletor.hivemq.jobs.update;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the update check at start and then once a day when global.checkForUpdates is on.
 */
public class StartUpdateCheck {

    private static final Logger log = LoggerFactory.getLogger(StartUpdateCheck.class);

    @Inject
    StartUpdateCheck(final UpdateCheckJob updateCheckJob, final Configurations configurations) {
        if (configurations.global().isCheckForUpdates()) {
            log.debug("Checking for updates at {}", configurations.global().getUpdateServerUri());
            // A daemon thread, so the check never keeps the JVM alive.
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("update-check-%d").build())
                    .scheduleAtFixedRate(updateCheckJob, 0, 1, TimeUnit.DAYS);
        } else {
            log.debug("The check for updates is switched off");
        }
    }
}
