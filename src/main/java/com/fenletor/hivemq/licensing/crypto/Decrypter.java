package com.fenletor.hivemq.licensing.crypto;

import com.fenletor.hivemq.exceptions.CryptoException;

/**
 * Decrypts the license content with the given salt, iv and password.
 */
public interface Decrypter {

    String decrypt(byte[] licenseString, byte[] salt, byte[] iv, char[] password) throws CryptoException;

}
