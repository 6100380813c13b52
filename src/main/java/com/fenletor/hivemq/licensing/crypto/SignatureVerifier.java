package com.fenletor.hivemq.licensing.crypto;

import com.fenletor.hivemq.licensing.LicenseType;

/**
 * Signature checks return a boolean, so callers must act on false themselves.
 */
public interface SignatureVerifier {

    /**
     * Verifies the signature of the content.
     *
     * @param content     the actual license file content
     * @param signature   the signature
     * @param licenseType the type of the license
     * @return true, on success else false
     */
    boolean verify(final byte[] content, final byte[] signature, final LicenseType licenseType);

}
