/*
 * Supplies a replaceable, process-wide Logger. The default writes info and error messages to
 * Android Log under the single tag "phoneNum", prefixing each with the caller's tag and an
 * underscore, and it drops debug output.
 */
package com.xiaomi.phonenum.utils;

import android.util.Log;

public class LoggerManager {
    private static String TAG = "phoneNum";

    private static volatile Logger logger = new Logger() {
        @Override
        public void i(String tag, String msg) {
            Log.i(TAG, tag + "_" + msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(TAG, tag + "_" + msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            Log.e(TAG, tag + "_" + msg, tr);
        }

        @Override
        public void d(String tag, String msg) {
        }
    };

    public static Logger getLogger() {
        return logger;
    }

    /**
     * The obtainers copy getLogger() into a field when they are created, so a replacement affects
     * only objects created afterwards.
     */
    public static void setLogger(Logger myLogger) {
        logger = myLogger;
    }
}
