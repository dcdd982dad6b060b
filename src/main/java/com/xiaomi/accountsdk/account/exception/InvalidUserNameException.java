package com.xiaomi.accountsdk.account.exception;

/**
 * No account has the given user name.
 */
public class InvalidUserNameException extends Exception {
    public InvalidUserNameException(String message) {
        super(message);
    }
}
