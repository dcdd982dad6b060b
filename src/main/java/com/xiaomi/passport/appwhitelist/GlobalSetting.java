package com.xiaomi.passport.appwhitelist;

import android.content.Context;

/**
 * Holds the application context that the whitelist classes read packages and preferences through.
 */
public class GlobalSetting {
    private static volatile Context sGlobalContext;

    public static void setGlobalContext(Context context) {
        sGlobalContext = context.getApplicationContext();
    }

    public static Context getGlobalContext() {
        return sGlobalContext;
    }
}
