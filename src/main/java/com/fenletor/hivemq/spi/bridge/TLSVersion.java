package com.fenletor.hivemq.spi.bridge;

/**
 * TLS protocol of a bridge connection. Each constant name is a JSSE SSLContext protocol name.
 */
public enum TLSVersion {
    TLS,
    TLSv1,
    SSL,
    SSLv3;

    /**
     * Matches a constant name, ignoring case. A versioned TLS name the enum has no constant for
     * (e.g. "TLSv1.2") gives TLS, whose context negotiates the highest supported TLS version.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static TLSVersion fromString(final String protocol) {
        for (final TLSVersion version : values()) {
            if (version.name().equalsIgnoreCase(protocol)) {
                return version;
            }
        }
        if (protocol != null && protocol.toUpperCase().startsWith("TLSV1.")) {
            return TLS;
        }
        throw new IllegalArgumentException("Unknown TLS protocol " + protocol);
    }
}
