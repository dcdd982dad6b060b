/*
 * Timeouts read by UrlConnHttpFactory, 10 s and 5 s by default. They are volatile so that a value
 * set on one thread is seen by requests on others.
 */
package com.xiaomi.phonenum.http;

/**
 * Process-wide timeouts, set from the latest obtain strategy.
 */
public class HttpClientConfig {
    static volatile long sConnectTimeoutMs = 10 * 1000;
    static volatile long sWaitCellularTimeoutMs = 5 * 1000;

    public static void setDefaultConnectTimeoutMs(long timeoutMs) {
        sConnectTimeoutMs = timeoutMs;
    }

    public static void setDefaultWaitCellularTimeoutMs(long timeoutMs) {
        sWaitCellularTimeoutMs = timeoutMs;
    }
}
