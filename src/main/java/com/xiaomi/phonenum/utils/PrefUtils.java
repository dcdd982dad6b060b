/*
 * Stores and reads long values in one private SharedPreferences file named by PREF_NAME. saveLong
 * uses apply, so the disk write is asynchronous while later reads in the process already see the
 * value.
 */
package com.xiaomi.phonenum.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static final String PREF_NAME = "phonenum";

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
