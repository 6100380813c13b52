/*
 * Checks that a pay-as-you-go response carries a valid RSA signature for the key from the injected
 * PublicKey provider. verifySignature decodes the Base64 signature field and builds the signed
 * text with HMACUtil.generateHMACInput. It hashes that text with SHA-1, then verifies the
 * signature over the digest through the provider named BC. Each caught crypto failure is logged
 * with its own error code and reported as false.
 */
package com.fenletor.hivemq.licensing.payasyougo.crypto;

import com.fenletor.hivemq.exceptions.logger.ErrorCodeLogger;
import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.entity.response.PaygResponse;
import com.fenletor.hivemq.licensing.util.HMACUtil;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.io.Charsets;

public class PaygResponseSignatureVerifier {


    /**
     * get() is called on every verification, so the key is asked for at call time rather than at
     * construction.
     */
    private final Provider<PublicKey> publicKey;
    private final ErrorCodeLogger codeLogger;

    @Inject
    PaygResponseSignatureVerifier(final @PayAsYouGo Provider<PublicKey> publicKey, ErrorCodeLogger codeLogger) {
        this.publicKey = publicKey;
        this.codeLogger = codeLogger;
    }

    public boolean verifySignature(PaygResponse paygResponse) {
        try {
            // Guava's decode throws IllegalArgumentException for text that is not valid Base64; it
            // is not caught below and reaches the caller.
            final byte[] signature = BaseEncoding.base64().decode(paygResponse.getSignature());
            final String inputString = HMACUtil.generateHMACInput(paygResponse);


            // The signature covers the SHA-1 digest of the input, not the input itself, and
            // SHA1WithRSA hashes that digest again, so the signer must have signed the same
            // 20-byte digest.
            final byte[] calculatedStringBytes = Hashing.sha1().hashString(inputString, Charsets.UTF_8).asBytes();

            // If no provider is registered as BC, NoSuchProviderException is logged as LSR_11013
            // and false is returned.
            final Signature sig = Signature.getInstance("SHA1WithRSA", "BC");
            sig.initVerify(publicKey.get());
            sig.update(calculatedStringBytes);
            // A signature that does not match gives false; one that cannot be processed raises
            // SignatureException, logged as LSR_11014.
            return sig.verify(signature);
        } catch (InvalidKeyException e) {
            codeLogger.pa().logError(PACode.LSR_11011)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (NoSuchAlgorithmException e) {
            codeLogger.pa().logError(PACode.LSR_11012)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (NoSuchProviderException e) {
            codeLogger.pa().logError(PACode.LSR_11013)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (SignatureException e) {
            codeLogger.pa().logError(PACode.LSR_11014)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        }

        // Reached only after one of the caught failures has been logged.
        return false;
    }
}
