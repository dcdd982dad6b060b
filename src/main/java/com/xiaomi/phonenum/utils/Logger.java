/*
 * Four logging methods take a tag and message; one error variant also takes a Throwable.
 */
package com.xiaomi.phonenum.utils;

public interface Logger {
    void i(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void d(String tag, String msg);
}
