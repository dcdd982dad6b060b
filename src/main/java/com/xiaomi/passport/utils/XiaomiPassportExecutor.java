package com.xiaomi.passport.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The one background executor that the account screens run their tasks on.
 */
public class XiaomiPassportExecutor {
    private static final Executor sExecutor = Executors.newCachedThreadPool();

    public static Executor getSingleton() {
        return sExecutor;
    }
}
