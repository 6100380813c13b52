/*
 * Builds an SSLContext for the bridge client from optional JKS trust store and key store files.
 * The protocol comes from the address's TLS version. With no trust store path the JDK default
 * managers are used; with only a trust store, just trust managers are set; a key store is loaded
 * only when a trust store path is also given.
 */
package com.fenletor.hivemq.communication.bridge.client;

import com.fenletor.hivemq.spi.bridge.Address;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SSLClientContext {

 	private static final String PROVIDER_NAME = "BC";
	
	private final String trustStoreLocation;
	private final String trustStorePassword;
	private final String keyStoreLocation;
	private final String keyStorePassword;
    private final Address address;

    public SSLClientContext(Address address,String trustStoreLocation, String trustStorePassword, String keyStoreLocation,
                            String keyStorePassword) {
		this.trustStoreLocation = trustStoreLocation;
		this.trustStorePassword = trustStorePassword;
		this.keyStoreLocation = keyStoreLocation;
		this.keyStorePassword = keyStorePassword;

        this.address = address;
    }


    public SSLContext create() throws Exception {
        // The enum constant's name() is passed unchanged to getInstance, so it must be a protocol
        // name the installed JSSE providers accept, otherwise NoSuchAlgorithmException is thrown.
        SSLContext clientContext = SSLContext.getInstance(address.getTlsVersion().name());


        if (!trustStoreLocation.isEmpty()) {
            TrustManagerFactory tmf = initTrustManagerFactory ();

            // This check sits inside the trust store branch, so a key store path with an empty
            // trust store path is ignored.
            if(!keyStoreLocation.isEmpty()){
                KeyManagerFactory kmf = initKeyManagerFactory();
                clientContext.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);
            }
            else {
                clientContext.init(null,tmf.getTrustManagers(),null);
            }
        }
        else {
            // Null managers make the context use the default key and trust managers.
            clientContext.init(null,null, null);
        }


        return clientContext;
    }

    private KeyManagerFactory initKeyManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException {
        KeyManagerFactory kmf = createKeyManagerFactory();
        KeyStore ks = KeyStore.getInstance("JKS");

        File keyStore = new File(keyStoreLocation);
        // A missing file raises no error here; the store stays unloaded and is passed to init as
        // it is.
        if(keyStore.exists()){
            ks.load(new FileInputStream(keyStore),keyStorePassword.toCharArray());
        }

        // The store password is also used as the password for each key, so the keys must share it.
        kmf.init(ks,keyStorePassword.toCharArray());
        return kmf;
    }

    private TrustManagerFactory initTrustManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

        // The default comes from the ssl.TrustManagerFactory.algorithm security property, with
        // SunX509 used when that is null.
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		if (algorithm == null) {
		    algorithm = "SunX509";
		}
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        KeyStore ks = KeyStore.getInstance("JKS");

        File trustStore = new File(trustStoreLocation);
        if(trustStore.exists()){
            ks.load(new FileInputStream(trustStore),trustStorePassword.toCharArray());
        }

        tmf.init(ks);
        return tmf;
    }

    private KeyManagerFactory createKeyManagerFactory() throws NoSuchAlgorithmException {
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        if(algorithm == null){
            algorithm = "SunX509";
        }

        return KeyManagerFactory.getInstance(algorithm);
    }

    private void loadProvider(){
        // Registers Bouncy Castle only when no provider named "BC" exists, so repeated calls add
        // no duplicates.
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
	
}
