package com.fenletor.hivemq.licensing;

/**
 * The kind of license the broker runs with. NONE is the mode without a license file.
 */
public enum LicenseType {

    NONE,
    CLASSIC,
    PAYG
}
