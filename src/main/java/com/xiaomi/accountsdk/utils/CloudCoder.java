/*
 * Hashes a byte array with the named JDK MessageDigest and writes each digest byte as two
 * lowercase hex digits, so MD5 gives 32 characters and SHA-1 gives 40.
 */
package com.xiaomi.accountsdk.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lowercase hex.
 */
public class CloudCoder {

    public static String getDataMd5Digest(byte[] data) {
        return hexDigest("MD5", data);
    }

    public static String getDataSha1Digest(byte[] data) {
        return hexDigest("SHA-1", data);
    }

    private static String hexDigest(String algorithm, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                // For a byte, %02x prints the unsigned value padded to two digits: -1 becomes ff
                // and 10 becomes 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5 and SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
