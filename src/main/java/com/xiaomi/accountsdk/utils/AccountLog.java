/*
 * Static wrappers that pass tag, message and throwable straight to android.util.Log at the
 * matching level, with no filtering or formatting of their own.
 */
package com.xiaomi.accountsdk.utils;

import android.util.Log;

/**
 * The account library's log, written to Android's log.
 */
public class AccountLog {

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * This overload logs only the throwable: Log.w prints its stack trace with no message.
     */
    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
