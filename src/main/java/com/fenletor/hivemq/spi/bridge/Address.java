/*
 * Holds one remote endpoint of a bridge: the host and port given at construction, plus optional
 * TLS settings (protocol, key store, trust store, their passwords, and whether a client
 * certificate is used) filled in later through setters. It is a mutable bean with no checks of its
 * own, so every setter accepts whatever it is given, including null files or any int as port.
 */
package com.fenletor.hivemq.spi.bridge;

import java.io.File;

/**
 * One remote broker address of a bridge, with its TLS settings.
 */
public class Address {

    private String host;
    private int port;
    /**
     * False until set, so an address built from only host and port describes a plain connection
     * until setTlsEnabled(true) is called.
     */
    private boolean tlsEnabled;
    /**
     * Null until set; TLSVersion.fromString turns text such as "TLSv1.2" into the TLS constant
     * before it is stored here.
     */
    private TLSVersion tlsVersion;
    private File keystore;
    private String keystorePassword;
    private File trustStore;
    private String trustStorePassword;
    private boolean clientCertAuthentication;

    /**
     * Leaves every TLS field at its default (false or null).
     */
    public Address(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public void setTlsEnabled(final boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public TLSVersion getTlsVersion() {
        return tlsVersion;
    }

    public void setTlsVersion(final TLSVersion tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    public File getKeystore() {
        return keystore;
    }

    public void setKeystore(final File keystore) {
        this.keystore = keystore;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(final String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public File getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(final File trustStore) {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(final String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public boolean isClientCertAuthentication() {
        return clientCertAuthentication;
    }

    public void setClientCertAuthentication(final boolean clientCertAuthentication) {
        this.clientCertAuthentication = clientCertAuthentication;
    }
}
