package com.xiaomi.accountsdk.request;

/**
 * A pass token or service token was not accepted.
 */
public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
