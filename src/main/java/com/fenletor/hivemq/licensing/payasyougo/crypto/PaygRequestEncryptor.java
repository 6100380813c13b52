package com.fenletor.hivemq.licensing.payasyougo.crypto;

import com.fenletor.hivemq.exceptions.logger.ErrorCodeLogger;
import com.fenletor.hivemq.exceptions.logger.pa.PACode;
import com.fenletor.hivemq.ioc.annotations.PayAsYouGo;
import com.fenletor.hivemq.licensing.payasyougo.entity.request.AbstractPaygRequest;
import com.fenletor.hivemq.licensing.payasyougo.exception.PaygRequestEncryptionException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.lang.RandomStringUtils;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class combines two encryption techniques, AES/RSA to encrypt a string.
 *
 * <p>
 * First a random AES key is created which is then used to encrypt the message. Then, the AES key is encrypted with the
 * RSA key from HiveMQ.
 *
 * <p>
 * An encrypted string has the format <code>first line: RSA encrypted Base64, second line: IV, third line: salt,
 * rest: Base64 - AES</code>.
 */
public class PaygRequestEncryptor {

    public static final Charset UTF_8 = Charsets.UTF_8;

    final ObjectMapper objectMapper;
    private final Provider<PublicKey> publicKey;
    private final ErrorCodeLogger codeLogger;

    final BaseEncoding base64 = BaseEncoding.base64();
    final SecureRandom secureRandom = new SecureRandom();

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    @Inject
    PaygRequestEncryptor(@PayAsYouGo ObjectMapper objectMapper, final @PayAsYouGo Provider<PublicKey> publicKey, ErrorCodeLogger codeLogger) {
        this.objectMapper = objectMapper;
        this.publicKey = publicKey;
        this.codeLogger = codeLogger;
    }

    /**
     * Serializes a given request as JSON and encrypts it.
     *
     * @param request The request which should be encrypted.
     * @return the encrypted string or <code>null</code> if there was an error.
     */
    public byte[] encryptRequest(AbstractPaygRequest request) {
        try {
            final String payload = objectMapper.writeValueAsString(request);
            return encrypt(payload.getBytes(UTF_8));
        } catch (PaygRequestEncryptionException ignore) {
        } catch (JsonMappingException e) {
            codeLogger.pa().logError(PACode.LSR_10501)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (JsonGenerationException e) {
            codeLogger.pa().logError(PACode.LSR_10502)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (IOException e) {
            codeLogger.pa().logError(PACode.LSR_10508)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        }

        return null;
    }

    /**
     * This method combines the encryption of the symmetric and asymmetric encryption in one call.
     *
     * @param inputString The string which should be encrypted.
     * @return the encrypted key and the AES encrypted string
     */
    private byte[] encrypt(final byte[] inputString) throws PaygRequestEncryptionException {

        // some random key which is encrypted with the public key from HiveMQ
        final String randomKey = RandomStringUtils.random(128, 0, 0, true, true, null, secureRandom);

        final byte[] asymmetricEncryptedString = encryptAsymmetric(randomKey.getBytes(UTF_8));
        final byte[] symmetricEncryptedString = encryptSymmetric(inputString, randomKey.toCharArray());

        return Bytes.concat(asymmetricEncryptedString, "\n".getBytes(UTF_8), symmetricEncryptedString);

    }

    /**
     * Encrypts given string with the RSA key which was given in the constructor of this class.
     *
     * @param inputString The string which should be encrypted
     * @return the RSA encrypted string as base64 encoded string.
     */
    private byte[] encryptAsymmetric(byte[] inputString) throws PaygRequestEncryptionException {

        try {
            final AsymmetricKeyParameter keyParameter = PublicKeyFactory.createKey(publicKey.get().getEncoded());
            final AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
            cipher.init(true, keyParameter);

            final byte[] result = cipher.processBlock(inputString, 0, inputString.length);

            return base64.encode(result).getBytes(UTF_8);
        } catch (InvalidCipherTextException e) {
            codeLogger.pa().logError(PACode.ENC_20010)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (IOException e) {
            codeLogger.pa().logError(PACode.ENC_20018)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        }

        throw new PaygRequestEncryptionException();
    }

    /**
     * This method takes a string and encrypts it with AES.
     *
     * @param inputString The string which should be encrypted.
     * @param randomKey   The key which should be used for the encryption.
     * @return the AES encrypted string.
     */
    private byte[] encryptSymmetric(final byte[] inputString, final char[] randomKey) throws PaygRequestEncryptionException {


        // reseed the SecureRandom in roughly every 100th call to ensure a non predictable behavior
        // statement is not save for race conditions, but as this should happen really rare and is not crucial for
        // execution with false seed behavior, we wont use synchronization blocks..
        if (Math.random() < 0.01) {
            secureRandom.setSeed(secureRandom.generateSeed(8));
        }

        try {
            final byte[] salt = new byte[8];
            secureRandom.nextBytes(salt);
            final int iterations = 65536;


            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            final KeySpec keySpec = new PBEKeySpec(randomKey, salt, iterations, 128);
            final SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            final SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            final AlgorithmParameters params = cipher.getParameters();
            final byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();

            byte[] ciphertext = cipher.doFinal(inputString);

            final String answer = base64.encode(iv) + "\n" + base64.encode(salt) + "\n" + base64.encode(ciphertext);

            return answer.getBytes(UTF_8);
        } catch (NoSuchAlgorithmException e) {
            codeLogger.pa().logError(PACode.ENC_20001)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (NoSuchPaddingException e) {
            codeLogger.pa().logError(PACode.ENC_20002)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (IllegalBlockSizeException e) {
            codeLogger.pa().logError(PACode.ENC_20003)
                    .andLog().contactTechnicalSupportError();
        } catch (BadPaddingException e) {
            codeLogger.pa().logError(PACode.ENC_20004)
                    .andLog().contactTechnicalSupportError();
        } catch (InvalidParameterSpecException e) {
            codeLogger.pa().logError(PACode.ENC_20005)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (InvalidKeyException e) {
            codeLogger.pa().logError(PACode.ENC_20006)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        } catch (InvalidKeySpecException e) {
            codeLogger.pa().logError(PACode.ENC_20007)
                    .andLog().contactTechnicalSupportError()
                    .andLog().exceptionInDebug(e);
        }

        throw new PaygRequestEncryptionException();
    }
}
