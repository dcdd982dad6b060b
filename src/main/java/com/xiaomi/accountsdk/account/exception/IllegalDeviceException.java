package com.xiaomi.accountsdk.account.exception;

/**
 * The sign-in service refused the device.
 */
public class IllegalDeviceException extends Exception {
}
