/*
 * Runs field checks on a price-category response before its signature is checked. The status and
 * UUID must be non-empty, the UUID must be in lowercase hyphenated form, the version and timestamp
 * must be present, and the timestamp may be at most ten minutes old. Checks run in order and stop
 * at the first failure, which logs its own error code and returns false. Only a response passing
 * all of them reaches PaygResponseSignatureVerifier, whose result becomes the answer.
 */
package com.fenletor.hivemq.licensing.payasyougo.crypto;

import com.fenletor.hivemq.exceptions.logger.ErrorCodeLogger;
import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PriceCategoryPaygResponse;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaygResponseVerifier {

    /**
     * Accepts only lowercase hex in groups of 8-4-4-4-12, e.g.
     * 123e4567-e89b-12d3-a456-426614174000; the same value in uppercase fails and is logged as
     * LSR_11003.
     */
    public static final Pattern UUID_REGEX =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    private final ErrorCodeLogger codeLogger;
    private final PaygResponseSignatureVerifier signatureVerifier;

    private static final Logger log = LoggerFactory.getLogger(PaygResponseVerifier.class);

    @Inject
    PaygResponseVerifier(ErrorCodeLogger codeLogger, PaygResponseSignatureVerifier signatureVerifier) {
        this.codeLogger = codeLogger;
        this.signatureVerifier = signatureVerifier;
    }

    public boolean verifyResponse(PriceCategoryPaygResponse response) {
        // A null response throws NullPointerException instead of returning false.
        Preconditions.checkNotNull(response);

        // Requires getStatus() to be non-null; the checks below test only the string it yields.
        final String statusString = response.getStatus().toString();
        if (statusString == null || "".equals(statusString)) {
            codeLogger.pa().logError(PACode.LSR_11001)
                    .andLog().contactTechnicalSupportError();
            return false;
        }

        final String uuid = response.getUuid();
        if (uuid == null || "".equals(uuid)) {
            codeLogger.pa().logError(PACode.LSR_11002)
                    .andLog().contactTechnicalSupportError();
            return false;
        }

        if (!isValidUUID(uuid)) {
            codeLogger.pa().logError(PACode.LSR_11003)
                    .andLog().contactTechnicalSupportError();
            return false;
        }

        if (response.getResponseVersion() == null) {
            codeLogger.pa().logError(PACode.LSR_11004)
                    .andLog().contactTechnicalSupportError();
            return false;
        }

        if (response.getTimestamp() == null) {
            codeLogger.pa().logError(PACode.LSR_11005)
                    .andLog().contactTechnicalSupportError();
            return false;
        }

        if (!isValidTimestamp(response.getTimestamp())) {
            codeLogger.pa().logError(PACode.LSR_11006)
                    .andLog().contactTechnicalSupportError();
            return false;
        }


        // Reached only when every field check has passed.
        return signatureVerifier.verifySignature(response);
    }

    private boolean isValidUUID(String uuid) {
        Matcher matcher = UUID_REGEX.matcher(uuid);

        return matcher.matches();
    }

    /**
     * A timestamp passes while it plus ten minutes lies after now: one stamped 12:00 passes until
     * 12:10, and any future time passes. A failing timestamp logs a clock warning only when its
     * day of year differs from today's.
     */
    private boolean isValidTimestamp(DateTime dateTime) {
        final boolean afterNow = dateTime.plusMinutes(10).isAfterNow();

        // Only the day of year is compared, so a stale timestamp on the same calendar day of
        // another year gets no warning.
        if (!afterNow && dateTime.getDayOfYear() != DateTime.now().getDayOfYear()) {
            log.warn("Please check if the system clock is configured correctly. Date {} is expected", dateTime.toString("yyyyMMdd"));
        }

        return afterNow;
    }
}
