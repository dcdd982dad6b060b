package com.xiaomi.accountsdk.request;

/**
 * Encryption or decryption of request data failed.
 */
public class CipherException extends Exception {
    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
