package com.fenletor.hivemq.jobs;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartLicenseInformationVerifier {

    private final static Logger log = LoggerFactory.getLogger(StartLicenseInformationVerifier.class);

    @Inject
    StartLicenseInformationVerifier(
            final LicenseInformationVerifierJob licenseInformationVerifierJob) {
        // The first check runs inside the constructor, so an invalid license makes injection of
        // this class fail.
        log.debug("Starting License Information verifier");
        // Run it at the beginning
        licenseInformationVerifierJob.run();

        // Rechecked daily, starting one day later. A check that throws cancels all further runs.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(licenseInformationVerifierJob, 1, 1, TimeUnit.DAYS);

    }

}
