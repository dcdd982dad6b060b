package com.xiaomi.accountsdk.request;

/**
 * The sign-in service answered something the client cannot use.
 */
public class InvalidResponseException extends Exception {
}
