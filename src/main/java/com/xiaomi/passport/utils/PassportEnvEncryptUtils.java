/*
 * Encrypts a list of environment strings: they are joined with ":" and encrypted with an AES key,
 * and that key is RSA-encrypted with the public key read from an embedded X.509 certificate. The
 * AES key and its RSA-wrapped form are cached in static fields. Both are created together under
 * the class lock on the first successful call to encrypt, so later results carry the same
 * encryptedKey. All ciphertext is Base64 encoded, URL-safe and without line wraps. Every checked
 * crypto failure reaches the caller wrapped in EncryptException.
 */
package com.xiaomi.passport.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.utils.AESCoder;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PassportEnvEncryptUtils {
    private static final String RSA_ENCRYPT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String SYMMETRIC_ALGORITHM = "AES";
    private static final String UTF8 = "UTF-8";

    private static final String RSA_CERTIFICATE_TYPE = "X.509";
    /**
     * PEM text parsed by getRsaPublicKey; setRsaPublicKeyForTest only has an effect if it runs
     * before mRsaPublicKey has been cached.
     */
    private static String rsaPublicKeyStr = "-----BEGIN CERTIFICATE-----\n"
            + "MIICDzCCAXigAwIBAgIEWBw0IzANBgkqhkiG9w0BAQUFADBMMQswCQYDVQQGEwJD\n"
            + "TjEPMA0GA1UEChMGeGlhb21pMQ8wDQYDVQQLEwZ4aWFvbWkxGzAZBgNVBAMTEmFj\n"
            + "Y291bnQueGlhb21pLmNvbTAeFw0xNjExMDQwNzA5MjNaFw0xNzExMDQwNzA5MjNa\n"
            + "MEwxCzAJBgNVBAYTAkNOMQ8wDQYDVQQKEwZ4aWFvbWkxDzANBgNVBAsTBnhpYW9t\n"
            + "aTEbMBkGA1UEAxMSYWNjb3VudC54aWFvbWkuY29tMIGfMA0GCSqGSIb3DQEBAQUA\n"
            + "A4GNADCBiQKBgQCHcPEm9Wo8/LWHL8mohOV5YalTgZLzng+nWCEkIRP//6GohYlI\n"
            + "h3dvGpueJvQ3Sany/3dLx0x6MQKA34NxRyoO37R/LgPZUfe6eWzHQeColBBHxTED\n"
            + "bCqDh46Gv5vogjqHRl4+q2WGCmZOIfmPjNHQWG8sMIZyTqFCLc6gk9vSewIDAQAB\n"
            + "MA0GCSqGSIb3DQEBBQUAA4GBAHaPnscaxSPh0N0Z5OgQ6PcWr5uYPLMweatYGZRH\n"
            + "SFxwSqYXpqIowuRxmrBj+oE5rG5rzFCtNjCBoeMVy/7JXZr9Juaw9NCWaTaqrmIV\n"
            + "P4nK/0kizCvkx3088OOCGextGeZUC9/PCbVUEcRvGLwSrvgqiC1KG4ufeIdQWBaJ\n"
            + "8ZlG\n"
            + "-----END CERTIFICATE-----\n";


    /**
     * Cached key pair, written together inside the synchronized block in encrypt; volatile lets
     * threads read them outside the lock.
     */
    private static volatile SecretKey mAesKey;
    private static volatile String mEncryptedKey;
    private static volatile PublicKey mRsaPublicKey;

    /**
     * Value returned by encrypt: content is the Base64 AES ciphertext of the joined envs, and
     * encryptedKey is the Base64 RSA ciphertext of the Base64 text of that AES key.
     */
    public static class EncryptResult {
        public String content;
        public String encryptedKey;
    }

    public static EncryptResult encrypt(String[] envs) throws EncryptException {
        EncryptResult encryptResult = new EncryptResult();
        synchronized (PassportEnvEncryptUtils.class) {
            // Both fields are checked because rsaEncrypt can fail after a new key has been
            // assigned. That leaves mEncryptedKey null, so the next call generates a fresh key
            // rather than using one that has no wrapped form.
            if (mAesKey == null || mEncryptedKey == null) {
                mAesKey =  generateSymmetricKey();
                // The key bytes are Base64-encoded first, so RSA wraps the text form of the key
                // and not the raw bytes.
                mEncryptedKey = rsaEncrypt(Base64.encodeToString(mAesKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP),
                        getRsaPublicKey());
            }
        }
        // Runs outside the lock and uses the cached key. For envs {"a","b"} the plaintext is
        // "a:b"; a ":" inside an entry is not escaped.
        encryptResult.content = aesEncrypt(TextUtils.join(":", envs), mAesKey);
        encryptResult.encryptedKey = mEncryptedKey;
        return encryptResult;
    }

    /**
     * Parses the certificate lazily and caches its public key; its only caller is the synchronized
     * block in encrypt.
     */
    private static PublicKey getRsaPublicKey() throws EncryptException {
        if (mRsaPublicKey != null) {
            return mRsaPublicKey;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance(RSA_CERTIFICATE_TYPE);
            X509Certificate myX509Cer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                    rsaPublicKeyStr.getBytes(UTF8)));
            mRsaPublicKey = myX509Cer.getPublicKey();
            return mRsaPublicKey;
        } catch (CertificateException e) {

            throw new EncryptException(e);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptException(e);
        }
    }

    private static SecretKey generateSymmetricKey() throws EncryptException {
        try {
            KeyGenerator kg = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
            SecureRandom random = new SecureRandom();
            // Only a random source is given, so the provider's default AES key size applies.
            kg.init(random);
            return kg.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptException(e);
        }
    }

    private static String aesEncrypt(String content, SecretKey secretKey) throws EncryptException {
        AESCoder aesCoder = new AESCoder(secretKey.getEncoded());
        try {
            return aesCoder.encrypt(content);
        } catch (CipherException e) {
            throw new EncryptException(e);
        }
    }

    private static String rsaEncrypt(String data, PublicKey key) throws EncryptException {
        return encrypt(data, key, RSA_ENCRYPT_TRANSFORMATION);
    }


    /**
     * Null or empty content returns "" without calling the cipher.
     */
    private static String encrypt(String content, Key key, String algorithm) throws EncryptException {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            final byte[] encrypted = encrypt(content.getBytes(UTF8), key, algorithm);
            return new String(Base64.encode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP), UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptException(e);
        }
    }

    private static byte[] encrypt(byte[] data, Key key, String algorithm) throws EncryptException {
        try {
            // A new Cipher is created on every call, so no cipher state is shared between calls.
            final Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new EncryptException(e);
        } catch (BadPaddingException e) {
            throw new EncryptException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptException(e);
        } catch (NoSuchPaddingException e) {
            throw new EncryptException(e);
        } catch (InvalidKeyException e) {
            throw new EncryptException(e);
        }
    }

    /** 以下为测试用，不应该被其他任何类调用 */
    static void setRsaPublicKeyForTest(String rsaKey) {
        rsaPublicKeyStr = rsaKey;
    }

    /**
     * Carries the underlying crypto exception as its cause, so callers handle a single type.
     */
    public static class EncryptException extends Exception {
        public EncryptException(Throwable e) {
            super(e);
        }
    }

}
