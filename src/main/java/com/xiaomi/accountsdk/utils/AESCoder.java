/*
 * Encrypts text under one fixed AES key. Each encrypt call creates a fresh Cipher, lets it choose
 * a random IV, and puts that IV in front of the ciphertext, so the output holds everything needed
 * to decrypt except the key.
 */
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import com.xiaomi.accountsdk.request.CipherException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a random IV per call.
 */
public class AESCoder {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;

    public AESCoder(byte[] key) {
        // AES accepts only 16-, 24- or 32-byte keys; a key of another length fails in encrypt's
        // init and comes out as CipherException.
        mKey = new SecretKeySpec(key, "AES");
    }

    /**
     * Returns Base64 (no wrap) of the 16-byte IV followed by the ciphertext of the UTF-8 text.
     */
    public String encrypt(String data) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Initialising without an IV parameter makes CBC generate a random IV, which getIV
            // then reads back.
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Example: 5 bytes of text pad to one 16-byte block, so out is 16 + 16 = 32 bytes and
            // the Base64 string is 44 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CipherException("AES encryption failed", e);
        }
    }
}
