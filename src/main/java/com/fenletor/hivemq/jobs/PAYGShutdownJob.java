/*
 * Shuts down the PAYG service when the license type is PAYG and does nothing for any other type.
 * An interruption during that shutdown is logged at debug level and not rethrown.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.licensing.payasyougo.service.PaygService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PAYGShutdownJob implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(PAYGShutdownJob.class);
    private final PaygService paygService;
    private final LicenseInformation licenseInformation;

    @Inject
    PAYGShutdownJob(final PaygService paygService, final LicenseInformation licenseInformation) {
        this.paygService = paygService;
        this.licenseInformation = licenseInformation;
    }

    @Override
    public void run() {
        if (licenseInformation.getLicenseType() == LicenseType.PAYG) {
            try {
                // shutdown declares InterruptedException, which is the only checked failure
                // handled here. Unchecked exceptions leave run.
                paygService.shutdown();
            } catch (InterruptedException e) {
                log.debug("An error occurred while shutting down PAYG", e);
            }
        }

    }
}
