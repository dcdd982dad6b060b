// Stand-in for the statistics SDK: keeps page starts (of an activity) and event counts in memory and
// writes every record to the log instead of uploading it.
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MiStatInterface {
    static final String TAG = "MiStat";
    private static final Map<String, Long> sPageStarts = new HashMap<>();
    private static final Map<String, Integer> sCounts = new HashMap<>();

    public static synchronized void recordPageStart(Activity activity, String pageName) {
        if (activity == null) {
            Log.w(TAG, "page start " + pageName + " without an activity, not recorded");
            return;
        }
        sPageStarts.put(pageName, SystemClock.elapsedRealtime());
        Log.i(TAG, "page start " + pageName);
    }

    public static synchronized void recordPageEnd(Activity activity, String pageName) {
        Long start = sPageStarts.remove(pageName);
        if (start == null) {
            Log.w(TAG, "page end " + pageName + " without a start");
        } else {
            Log.i(TAG, "page end " + pageName + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static synchronized void recordCountEvent(String category, String key) {
        String name = category + "/" + key;
        Integer count = sCounts.get(name);
        count = count == null ? 1 : count + 1;
        sCounts.put(name, count);
        Log.i(TAG, "count " + name + " = " + count);
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        Log.i(TAG, "calculate " + category + "/" + key + " + " + value);
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
        Log.i(TAG, "property " + category + "/" + key + " = " + value);
    }
}
