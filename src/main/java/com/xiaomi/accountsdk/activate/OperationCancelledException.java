package com.xiaomi.accountsdk.activate;

/**
 * A request to the SIM-activation service was cancelled or not answered in time.
 */
public class OperationCancelledException extends Exception {
    public OperationCancelledException(String message) {
        super(message);
    }
}
