// Stand-in for the statistics SDK: records HTTP events by writing them to the log.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import com.xiaomi.mistatistic.sdk.data.HttpEvent;

public class URLStatsRecorder {
    public static void addHttpEvent(HttpEvent event) {
        Log.i(MiStatInterface.TAG, "http " + event);
    }
}
