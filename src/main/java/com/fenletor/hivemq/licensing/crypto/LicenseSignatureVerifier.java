package com.fenletor.hivemq.licensing.crypto;

import com.fenletor.hivemq.licensing.LicenseType;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a license signature (SHA1withRSA) with the vendor certificate of the license type, read
 * from a truststore on the classpath. A missing truststore or any failure counts as not verified.
 */
public class LicenseSignatureVerifier implements SignatureVerifier {

    private static final Logger log = LoggerFactory.getLogger(LicenseSignatureVerifier.class);

    static final String CLASSIC_LICENSE_TRUSTSTORE = "license-pub.jks";
    static final String PAYG_LICENSE_TRUSTSTORE = "payg-lic-pub.jks";

    @Override
    public boolean verify(final byte[] content, final byte[] signature, final LicenseType licenseType) {
        final String truststore = licenseType == LicenseType.PAYG ? PAYG_LICENSE_TRUSTSTORE : CLASSIC_LICENSE_TRUSTSTORE;
        final URL url = LicenseSignatureVerifier.class.getClassLoader().getResource(truststore);
        if (url == null) {
            log.error("The license verification key {} is not available", truststore);
            return false;
        }
        try (InputStream in = url.openStream()) {
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            // Only certificates are read, so no store password is needed.
            keyStore.load(in, null);
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(keyStore.getCertificate(keyStore.aliases().nextElement()).getPublicKey());
            sig.update(content);
            return sig.verify(signature);
        } catch (final Exception e) {
            log.debug("License signature could not be verified", e);
            return false;
        }
    }
}
