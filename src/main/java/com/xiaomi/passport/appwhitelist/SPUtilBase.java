package com.xiaomi.passport.appwhitelist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences of the global context, looked up on each call, so subclasses may be built
 * before the context is set.
 */
class SPUtilBase {
    private static final String SP_NAME = "passport_app_white_list";

    private SharedPreferences preferences() {
        return GlobalSetting.getGlobalContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    void saveLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    String getString(String key) {
        return preferences().getString(key, null);
    }

    void saveString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
