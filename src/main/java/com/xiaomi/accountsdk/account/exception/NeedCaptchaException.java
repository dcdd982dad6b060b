package com.xiaomi.accountsdk.account.exception;

/**
 * The sign-in service wants a captcha with the request; its image is at the captcha URL.
 */
public class NeedCaptchaException extends Exception {
    private final String mCaptchaUrl;

    public NeedCaptchaException(String captchaUrl) {
        super("captcha needed: " + captchaUrl);
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
