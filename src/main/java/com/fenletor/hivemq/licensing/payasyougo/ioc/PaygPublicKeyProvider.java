/*
 * Loads a public key from a JKS keystore resource on the classpath, taken from the certificate
 * stored under a fixed alias. Each kind of failure is logged with its own PACode and a prompt to
 * contact technical support. Every failure path ends in UnrecoverableException, so the provider
 * never returns null.
 */
package com.fenletor.hivemq.licensing.payasyougo.ioc;

import com.fenletor.hivemq.exceptions.logger.ErrorCodeLogger;
import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.inject.Inject;
import javax.inject.Provider;

public class PaygPublicKeyProvider implements Provider<PublicKey> {

    private final static char[] TRUSTSTORE_PASSWORD = "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    private final ErrorCodeLogger codeLogger;

    @Inject
    public PaygPublicKeyProvider(final ErrorCodeLogger codeLogger) {
        this.codeLogger = codeLogger;
    }

    @Override
    public PublicKey get() {
        try {

            KeyStore ks = KeyStore.getInstance("JKS");

            // The resource is looked up through the module's class loader. A missing resource
            // yields a null URL, and the NullPointerException thrown by openStream is caught
            // below.
            ClassLoader loader = HiveMQPaygModule.class.getClassLoader();
            final URL url = loader.getResource("payg-encrypt-pub.jks");
            final InputStream in = url.openStream();

            ks.load(in, TRUSTSTORE_PASSWORD);

            // getCertificate returns null for an unknown alias, which also surfaces as a
            // NullPointerException on the next line and is logged as ENC_10001.
            Certificate certificate = ks.getCertificate("paygserver_rsa_pub");

            return certificate.getPublicKey();

        } catch (NullPointerException e) {
            codeLogger.pa().logError(PACode.ENC_10001).contactTechnicalSupportError();

        } catch (FileNotFoundException e) {
            codeLogger.pa().logError(PACode.ENC_10002).contactTechnicalSupportError();

        } catch (CertificateException e) {
            codeLogger.pa().logError(PACode.ENC_10003).contactTechnicalSupportError().andLog().exceptionInDebug(e);

        } catch (NoSuchAlgorithmException e) {
            codeLogger.pa().logError(PACode.ENC_10004).contactTechnicalSupportError().andLog().exceptionInDebug(e);

        } catch (KeyStoreException e) {
            codeLogger.pa().logError(PACode.ENC_10005).contactTechnicalSupportError().andLog().exceptionInDebug(e);

        } catch (IOException e) {
            codeLogger.pa().logError(PACode.ENC_10008).contactTechnicalSupportError().andLog().exceptionInDebug(e);
        } catch (Exception e) {
            codeLogger.pa().logError(PACode.ENC_10009).contactTechnicalSupportError().andLog().exceptionInDebug(e);
        }
        // Reached only after a catch block has logged the error, since the try block otherwise
        // returns.
        throw new UnrecoverableException();
    }
}
