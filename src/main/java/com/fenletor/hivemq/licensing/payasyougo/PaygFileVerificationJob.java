/*
 * Checks three PAYG key files against their checksums in a fixed order and stops the JVM with exit
 * code 1 on the first failure. A file that fails is logged with its own error code and raised as
 * UnrecoverableException, whose handler only exits. A NullPointerException, FileNotFoundException
 * or IOException from the verifier also gets its own code before the exit. The method returns
 * normally only when all three checks pass.
 */
package com.fenletor.hivemq.licensing.payasyougo;

import com.fenletor.hivemq.exceptions.logger.ErrorCodeLogger;
import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.fenletor.hivemq.licensing.payasyougo.crypto.ChecksumVerifier;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.inject.Inject;

public class PaygFileVerificationJob implements Runnable {

    private final ChecksumVerifier checksumVerifier;
    private final ErrorCodeLogger codeLogger;

    @Inject
    PaygFileVerificationJob(ChecksumVerifier checksumVerifier, ErrorCodeLogger codeLogger) {
        this.checksumVerifier = checksumVerifier;
        this.codeLogger = codeLogger;
    }

    @Override
    public void run() {

        try {
            // Each failed check throws before the next check runs, so only the first bad file is
            // reported.
            boolean licensePublicKeyFileIntact =  checksumVerifier.verifyPaygLicensePublicKeyFile();
            if(!licensePublicKeyFileIntact) {
                codeLogger.pa().logError(PACode.ENC_10101).andLog().contactTechnicalSupportError();
                // The error is already logged at this point, so the matching catch clause below
                // only exits.
                throw new UnrecoverableException();
            }

            boolean paygPublicKeyFileIntact =  checksumVerifier.verifyPaygPublicKeyFile();
            if(!paygPublicKeyFileIntact) {
                codeLogger.pa().logError(PACode.ENC_10102).andLog().contactTechnicalSupportError();
                throw new UnrecoverableException();
            }

            boolean paygSslFileIntact = checksumVerifier.verifyPaygSSLPublicKeyFile();
            if(!paygSslFileIntact) {
                codeLogger.pa().logError(PACode.ENC_10103).andLog().contactTechnicalSupportError();
                throw new UnrecoverableException();
            }
        } catch (NullPointerException e) {
            codeLogger.pa().logError(PACode.ENC_10001).contactTechnicalSupportError();
            System.exit(1);
        } catch (FileNotFoundException e) {
            codeLogger.pa().logError(PACode.ENC_10002).contactTechnicalSupportError();
            System.exit(1);
        } catch (IOException e) {
            // Only this branch passes the exception itself to the logger, and it is shown at debug
            // level.
            codeLogger.pa().logError(PACode.ENC_10008).contactTechnicalSupportError().andLog().exceptionInDebug(e);
            System.exit(1);
        } catch(UnrecoverableException e) {
            System.exit(1);
        }
    }
}
