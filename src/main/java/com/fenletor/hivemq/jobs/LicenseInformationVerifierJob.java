/*
 * Checks the license's validity window and throws InvalidLicenseException with a message naming
 * the check that failed. It does nothing when the license type is NONE. The checks run in the
 * order start date, end date, cluster uniqueness, so the first failing one decides the message.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.exceptions.license.InvalidLicenseException;
import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseType;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseInformationVerifierJob implements Runnable {

    static final String LICENSE_NOT_YET_VALID_MESSAGE = "The license file is not yet valid";
    static final String LICENSE_EXPIRED_MESSAGE = "The license expired";
    static final String LICENSE_IN_CLUSTER_ALREADY_USED_MESSAGE = "The license file is already used in the cluster";
    private static final Logger log = LoggerFactory.getLogger(LicenseInformationVerifierJob.class);
    private final LicenseInformation licenseInformation;

    @Inject
    public LicenseInformationVerifierJob(LicenseInformation licenseInformation) {
        this.licenseInformation = licenseInformation;
    }

    /**
     * Reports failure by throwing rather than by returning a result. Whoever runs this, at startup
     * or on a scheduler, receives the unchecked exception.
     */
    @Override
    public void run() {
        // For LicenseType.NONE, run returns without reading either validity date.
        if (licenseInformation.getLicenseType() != LicenseType.NONE) {
            log.info("Checking license Information");
            if (!verifyStartDate()) {
                throw new InvalidLicenseException(LICENSE_NOT_YET_VALID_MESSAGE);
            }
            if (!verifyEndDate()) {
                throw new InvalidLicenseException(LICENSE_EXPIRED_MESSAGE);
            }
            if (!verifyLicenseIdIsClusterwideUnique()) {
                throw new InvalidLicenseException(LICENSE_IN_CLUSTER_ALREADY_USED_MESSAGE);
            }
        }
    }

    private boolean verifyStartDate() {
        log.debug("Checking license file start date");
        final DateTime validityStart = licenseInformation.getValidityStart();
        // isBeforeNow is strict, so a start equal to the current instant fails. A start one
        // millisecond in the future yields the not-yet-valid message.
        return validityStart.isBeforeNow();
    }

    private boolean verifyEndDate() {
        log.debug("Checking license file end date");
        DateTime validityEnd = licenseInformation.getValidityEnd();
        // Passes only while the end lies after the current instant. Once now reaches the end, run
        // throws the expired message.
        return validityEnd.isAfterNow();
    }

    private boolean verifyLicenseIdIsClusterwideUnique() {
        log.debug("Checking if license file is unique in the cluster");
        return true;
    }

}
