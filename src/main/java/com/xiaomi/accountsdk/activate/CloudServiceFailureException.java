package com.xiaomi.accountsdk.activate;

/**
 * The SIM-activation service refused a request; the reason is one of ActivateManager.ErrorCode.
 */
public class CloudServiceFailureException extends Exception {
    private final int mErrorCode;

    public CloudServiceFailureException(int errorCode) {
        super("activate service error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
