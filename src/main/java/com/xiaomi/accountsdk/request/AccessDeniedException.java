package com.xiaomi.accountsdk.request;

/**
 * The sign-in service denied the request.
 */
public class AccessDeniedException extends Exception {
}
