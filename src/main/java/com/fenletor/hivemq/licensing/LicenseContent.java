package com.fenletor.hivemq.licensing;

import java.util.Properties;

/**
 * The verified content of a license file: its properties and the license type it was signed for.
 */
public class LicenseContent {

    private final Properties properties;
    private final LicenseType type;

    public LicenseContent(final Properties properties, final LicenseType type) {
        this.properties = properties;
        this.type = type;
    }

    public Properties getProperties() {
        return properties;
    }

    public LicenseType getType() {
        return type;
    }
}
