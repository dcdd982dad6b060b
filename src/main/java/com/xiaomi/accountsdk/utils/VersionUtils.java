package com.xiaomi.accountsdk.utils;

import android.os.Build;

public class VersionUtils {

    /**
     * True on a stable system release: a user build whose incremental version is a release name
     * such as "V12.5.1.0".
     */
    public static boolean isMiuiStableVersion() {
        return "user".equals(Build.TYPE) && Build.VERSION.INCREMENTAL.matches("V\\d.*");
    }
}
