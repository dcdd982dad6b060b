package com.xiaomi.accountsdk.account.exception;

/**
 * The phone has been sent as many SMS codes as the sign-in service allows.
 */
public class SendVerifyCodeExceedLimitException extends Exception {
    public SendVerifyCodeExceedLimitException(String message) {
        super(message);
    }
}
