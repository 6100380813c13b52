/*
 * Checks that three public-key keystore files on the classpath are unchanged, by hashing each
 * file's bytes with SHA-1 and comparing the 20-byte digest with a constant stored in the class.
 * Each public method looks up one resource through the class loader of HiveMQPaygModule, opens it
 * and passes the stream to verify, which reads, hashes and compares. The class keeps no mutable
 * state, so the methods may be called in any order.
 */
package com.fenletor.hivemq.licensing.payasyougo.crypto;

import com.fenletor.hivemq.licensing.payasyougo.ioc.HiveMQPaygModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class ChecksumVerifier {

    /** SHA1 sum of payg-encrypt-pub.jks */
    private final static byte[] PAYG_PUBLIC_KEY =
            { -14, -44, -23, 18, -99, -81, -93, 59, -79, -22, 7, -39, -4, -8, 92, 95, -32, 106, -102, 11 };

    /** SHA1 sum of payg-lic-pub.jks */
    private final static byte[] PAYG_LIC_KEY =
            { -113, 39, -103, 10, 27, 11, 48, 45, -9, 37, -113, 89, 92, -66, 47, 64, -128, -41, 72, 33};

    /** SHA1 sum of payg-ssl-pub.jks */
    private final static byte[] PAYG_SSL_KEY =
            { 14, -73, -48, -17, -43, 126, 33, -3, 45, 73, 19, -107, 36, 41, 29, -64, 13, -95, 11, -34 };

    /**
     * SHA-1 yields 20 bytes, the length of each stored constant; if this function is replaced, the
     * constants no longer match.
     */
    static final HashFunction CHECKSUM_FUNCTION = Hashing.sha1();

    /**
     * Package-private, so code outside this package cannot create instances with new.
     */
    ChecksumVerifier() {}

    public boolean verifyPaygPublicKeyFile() throws NullPointerException, FileNotFoundException, IOException {

        final ClassLoader loader = HiveMQPaygModule.class.getClassLoader();
        // getResource returns null when the resource is absent, and openStream on the next line
        // then throws the declared NullPointerException instead of the method returning false.
        final URL url = loader.getResource("payg-encrypt-pub.jks");

        final InputStream in = url.openStream();

        return verify(in, PAYG_PUBLIC_KEY);
    }

    public boolean verifyPaygLicensePublicKeyFile() throws NullPointerException, FileNotFoundException, IOException {

        final ClassLoader loader = HiveMQPaygModule.class.getClassLoader();
        final URL url = loader.getResource("payg-lic-pub.jks");

        final InputStream in = url.openStream();

        return verify(in, PAYG_LIC_KEY);
    }

    public boolean verifyPaygSSLPublicKeyFile() throws NullPointerException, FileNotFoundException, IOException {

        final ClassLoader loader = HiveMQPaygModule.class.getClassLoader();
        final URL url = loader.getResource("payg-ssl-pub.jks");

        final InputStream in = url.openStream();

        return verify(in, PAYG_SSL_KEY);
    }

    /**
     * Reads the whole stream into memory before hashing it. The result is true only when the
     * digest equals expected byte for byte. Read failures are thrown as IOException.
     */
    @VisibleForTesting
    boolean verify(InputStream in, byte[] expected) throws IOException {
        final byte[] bytes = ByteStreams.toByteArray(in);
        final HashCode hashCode = CHECKSUM_FUNCTION.hashBytes(bytes);

        return Arrays.equals(expected, hashCode.asBytes());
    }

}
