/*
 * Builds the server SSLContext from the SSL section of the configuration and caches it in
 * SslContextStore, keyed by that section. create first registers Bouncy Castle if needed, then
 * returns the stored context when one exists. Otherwise it loads the key store and the trust store
 * as JKS, initializes key and trust manager factories from them, and builds a context for the
 * configured protocol. It stores that context before returning it.
 */
package com.fenletor.hivemq.handler.ssl;

import com.fenletor.hivemq.common.configuration.Configurations;
import com.fenletor.hivemq.spi.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.inject.Inject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SSLServerContext {

    /**
     * The name Bouncy Castle registers under; it is used only to check whether the provider is
     * already installed.
     */
    private static final String PROVIDER_NAME = "BC";
    private final Configurations configurations;
    private final SslContextStore sslContextStore;

    @Inject
    public SSLServerContext(Configurations configurations, SslContextStore sslContextStore) {
        this.configurations = configurations;
        this.sslContextStore = sslContextStore;
    }

    public SSLContext create() throws Exception {
        // Runs before the cache lookup, so the provider is registered even when a cached context
        // is returned.
        loadProvider();

        // A second call whose SSL section equals a stored one returns the cached context without
        // reading the store files again.
        if (sslContextStore.contains(configurations.ssl())) {
            return sslContextStore.get(configurations.ssl());

        } else {
            KeyManagerFactory kmf = initKeyManagerFactory();
            TrustManagerFactory tmf = initTrustManagerFactory();

            SSLContext serverContext = SSLContext.getInstance(configurations.ssl().getSslProtocol());
            // A null SecureRandom makes the context use the platform's default source.
            serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            sslContextStore.put(configurations.ssl(), serverContext);

            return serverContext;
        }
    }

    /**
     * Initialize the KeyManagerFactory to be used by the server.
     */
    private KeyManagerFactory initKeyManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException {
        KeyManagerFactory kmf = createKeyManagerFactory();
        KeyStore ks = KeyStore.getInstance("JKS");
        File keyStore = PathUtils.findAbsoluteAndRelative(configurations.ssl().getKeyStoreLocation());
        // If the path is missing or is a directory, the KeyStore is never loaded and goes to init
        // as it is.
        if (keyStore.exists() && keyStore.isFile()) {
            ks.load(new FileInputStream(keyStore), configurations.ssl().getKeyStorePassword().toCharArray());
        }
        // The key store password also serves as the password for the private keys inside it.
        kmf.init(ks, configurations.ssl().getKeyStorePassword().toCharArray());
        return kmf;
    }

    /**
     * Initialize the TrustManagerFactory to be used by the server.
     */
    private TrustManagerFactory initTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        // Falls back to SunX509 when the security property gives no default algorithm.
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        KeyStore ks = KeyStore.getInstance("JKS");
        File trustStore = PathUtils.findAbsoluteAndRelative(configurations.ssl().getTrustStoreLocation());
        if (trustStore.exists() && trustStore.isFile()) {
            ks.load(new FileInputStream(trustStore), configurations.ssl().getTrustStorePassword().toCharArray());
        }
        // The certificates in this store decide which peer certificates the context accepts.
        tmf.init(ks);
        return tmf;
    }

    private KeyManagerFactory createKeyManagerFactory() throws NoSuchAlgorithmException {
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        return KeyManagerFactory.getInstance(algorithm);
    }

    private void loadProvider() {
        // The lookup by "BC" keeps a second BouncyCastleProvider from being added on later calls.
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
