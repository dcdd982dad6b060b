package com.xiaomi.accountsdk.account.exception;

/**
 * The password does not match the account.
 */
public class InvalidCredentialException extends Exception {
    public InvalidCredentialException(String message) {
        super(message);
    }
}
