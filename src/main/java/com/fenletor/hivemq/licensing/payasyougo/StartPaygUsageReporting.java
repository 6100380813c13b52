/*
 * At startup, under a PAYG license, this code fetches the instance ID, runs the file verification
 * job on the calling thread, sends the start request and can optionally wait for the PAYG server
 * connection. Because verification exits the process on failure, the start request is only sent
 * once the files have passed. Under any other license type, postConstruct does nothing.
 */
package com.fenletor.hivemq.licensing.payasyougo;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.jobs.HiveMQIdGenerator;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.licensing.payasyougo.service.PaygService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class initiates a new usage reporting.
 */
public class StartPaygUsageReporting {

    static final Logger log = LoggerFactory.getLogger(StartPaygUsageReporting.class);

    private final LicenseInformation licenseInformation;
    private final PaygFileVerificationJob fileVerificationJob;
    private final HiveMQIdGenerator hiveMQIdGenerator;
    private final PaygService paygService;
    private final Configurations configurations;

    @Inject
    StartPaygUsageReporting(final LicenseInformation licenseInformation,
                            final PaygFileVerificationJob fileVerificationJob,
                            final HiveMQIdGenerator hiveMQIdGenerator,
                            final PaygService paygService,
                            final Configurations configurations) {

        this.licenseInformation = licenseInformation;
        this.fileVerificationJob = fileVerificationJob;
        this.hiveMQIdGenerator = hiveMQIdGenerator;
        this.paygService = paygService;
        this.configurations = configurations;
    }

    @PostConstruct
    public void postConstruct() {

        if(isPayAsYouGoMode()) {

            // The ID is only used for the log line below.
            String hivemqID = hiveMQIdGenerator.getAndHandleUniqueID();

            log.info("This HiveMQ is now in pay-as-you-go mode. This HiveMQ instance will be identified with the HiveMQ ID {}", hivemqID);

            log.trace("Checking internal files for modifications");
            // run() is called directly, not on another thread, so startup blocks here, and a
            // failed check ends the JVM before the start request is sent.
            fileVerificationJob.run();

            paygService.sendStartRequest();

            // Waiting is opt-in. Without it, startup goes on whether or not the server has been
            // reached yet.
            if(configurations.payg().isBlockUntilConnected()) {
                blockUntilConnected();
            }

        }
    }

    private void blockUntilConnected() {
        try {

            log.info("Waiting until connected to the PAYG server");

            // The value works as seconds, because each iteration sleeps one second. A value of 30
            // waits at most about 30 seconds, and zero or a negative value skips the loop.
            int maximumBlockTime = configurations.payg().getMaxBlockTime();

            for (int i = 0; i < maximumBlockTime; i++) {

                if (paygService.connectedToPaygServer()) {

                    log.debug("Connected to the PAYG server, resuming startup");
                    break;

                }

                log.debug("Not yet connected to the PAYG server...");
                Thread.sleep(1000);

            }

            // The check is repeated because the loop also ends when time runs out, and the
            // connection may have come up during the last sleep.
            if(!paygService.connectedToPaygServer()) {
                log.warn("HiveMQ was not able to connect to the PAYG server for {} seconds. Starting with limitations until the PAYG server can be reached", maximumBlockTime);
            }

        } catch (InterruptedException e) {
            // If interrupted, startup goes on without waiting any longer and without logging the
            // timeout warning.
            log.debug("Interrupted Exception", e);
        }
    }

    private boolean isPayAsYouGoMode() {
        return LicenseType.PAYG == licenseInformation.getLicenseType();
    }

}
