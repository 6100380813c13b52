package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.exceptions.license.InvalidLicenseException;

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

        // Rechecked daily, starting one day later. An invalid license goes to the default
        // uncaught-exception handler, which stops the broker.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    licenseInformationVerifierJob.run();
                } catch (final InvalidLicenseException e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }, 1, 1, TimeUnit.DAYS);

    }

}
