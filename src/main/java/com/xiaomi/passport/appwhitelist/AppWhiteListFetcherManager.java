/*
 * Serves the stored whitelist from shared preferences and refreshes it from the network at most
 * once per day. fetchLocal hands the stored list straight to a callback. fetchOnline lets one
 * thread at a time download, while other callers queue Runnables under the shared lock. Queued
 * Runnables are run and cleared when that download ends, or at once when the daily limit forbids a
 * download. On success the update time and list are saved before any callback runs.
 */
package com.xiaomi.passport.appwhitelist;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.xiaomi.passport.appwhitelist.pojo.AppWhiteList;
import com.xiaomi.passport.appwhitelist.pojo.AppWhiteListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class AppWhiteListFetcherManager {
    private static final String TAG = "AppWhiteListFetcherMana";

    private final List<Runnable> callbacks = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * True from the moment a thread claims the download until its finally block; read and written
     * only under lock.
     */
    private boolean onlineFlag = false;
    private AppWhiteListOnlineFetcher onlineFetcher = new AppWhiteListOnlineFetcher();

    AppWhiteListOnlineFetcher getOnlineFetcher() {
        return onlineFetcher;
    }

    void setOnlineFetcher(AppWhiteListOnlineFetcher onlineFetcher) {
        if (onlineFetcher == null) {
            throw new IllegalArgumentException("onlineFetcher == null");
        }
        synchronized (lock) {
            this.onlineFetcher = onlineFetcher;
        }
    }

    /**
     * 从 SharePreference 里读取上次更新时间，而后判断距离现在是否已经超过了 1 天。
     * <p>
     * 如果超过了 1 天，则返回 true；否则返回 false 。
     */
    boolean couldFetchOnlineNow() {
        long lastUpdateTime = SPUtil.instance.loadUpdateTime();
        long now = System.currentTimeMillis();
        // A missing time reads as 0, so the first call allows a fetch; abs measures a stored time
        // in the future by its distance, e.g. 25 hours either way gives true, 23 hours gives
        // false.
        long timeDiff = Math.abs(lastUpdateTime - now);
        return timeDiff > TimeUnit.DAYS.toMillis(1);
    }

    /**
     * 从本地获取白名单，获取后立即回调。
     */
    void fetchLocal(OnFetchedCallback onFetchedCallback) {
        final AppWhiteList appWhiteList = SPUtil.instance.loadList();
        if (onFetchedCallback != null) {
            onFetchedCallback.onFetched(appWhiteList);
        }
    }

    /**
     * 从网络获取白名单。
     * <p>
     * 同时使用本地查询频次限制机制（每天限制为 1 次）。
     * <p>
     * 当前条件满足则尝试获取，当前条件不满足时只会执行回调。
     * <p>
     * 当某个线程在获取时，其它线程无法获取。
     * <p>
     * 如果其它线程正在获取，则会将回调注册在获取线程内，待获取完成后回调。
     */
    void fetchOnline(OnFetchedCallback onFetchedCallback, Runnable... callbacks) throws AppWhiteListOnlineFetcher.FetchException {
        synchronized (lock) {
            addCallbacksNoLock(callbacks);
            // Another thread owns the download, and its finally block will run the Runnables just
            // registered.
            if (onlineFlag) {
                return;
            }
            // Throttled: the Runnables run at once so a waiter such as a latch is released instead
            // of left blocked.
            if (!couldFetchOnlineNow()) {
                notifyAndClearCallbacksNoLock();
                return;
            }
            onlineFlag = true;
        }

        AppWhiteList appWhiteList = null;
        try {
            // The download runs outside the lock, so other callers can still register callbacks
            // meanwhile.
            final AppWhiteListResponse response = getOnlineFetcher().fetch();
            // A bad response skips saving the update time, so the next call may retry at once; the
            // finally still runs and passes null to onFetchedCallback.
            if (badResponse(response)) {
                return;
            }

            SPUtil.instance.saveUpdateTime(System.currentTimeMillis());
            SPUtil.instance.saveList(response.appWhiteList);
            appWhiteList = response.appWhiteList;
        } finally {
            // Runs after success, a bad response or a FetchException alike, so queued callbacks
            // are released and the flag reset; the exception then propagates to the caller.
            synchronized (lock) {
                if (onFetchedCallback != null) {
                    onFetchedCallback.onFetched(appWhiteList);
                }
                notifyAndClearCallbacksNoLock();
                onlineFlag = false;
            }
        }
    }

    boolean badResponse(AppWhiteListResponse response) {
        // Accepts only code 0, result "ok" and a non-null list.
        return response == null || response.code != 0 || !TextUtils.equals("ok", response.result) || response.appWhiteList == null;
    }

    private void addCallbacksNoLock(Runnable... cbs) {
        if (cbs != null) {
            for (Runnable r : cbs) {
                if (r != null) {
                    callbacks.add(r);
                }
            }
        }
    }

    /**
     * Callers must hold lock, and the callbacks run while it is held.
     */
    private void notifyAndClearCallbacksNoLock() {
        for (Runnable callback : callbacks) {
            callback.run();
        }
        callbacks.clear();
    }

    interface OnFetchedCallback {
        void onFetched(AppWhiteList appWhiteList);
    }

    static class SPUtil extends SPUtilBase {
        static final SPUtil instance = new SPUtil();

        private static final String SP_KEY_APP_WHITE_LIST = "appWhiteList";
        private static final String SP_KEY_UPDATE_TIME = "updateTime";
        private final Gson gson = new Gson();

        void saveUpdateTime(long ms) {
            saveLong(SP_KEY_UPDATE_TIME, ms);
        }

        long loadUpdateTime() {
            return getLong(SP_KEY_UPDATE_TIME, 0);
        }

        AppWhiteList loadList() {
            final String json = getString(SP_KEY_APP_WHITE_LIST);
            return gson.fromJson(json, AppWhiteList.class);
        }

        void saveList(AppWhiteList appWhiteList) {
            String json = gson.toJson(appWhiteList);
            saveString(SP_KEY_APP_WHITE_LIST, json);
        }
    }
}
