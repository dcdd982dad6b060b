/*
 * Limits each package to a fixed number of permission queries per day. Counts sit in a static
 * in-memory map and are mirrored to shared preferences as JSON. A per-package lock object
 * serialises the read, reset and increment of one package's count, while different packages
 * proceed in parallel.
 */
package com.xiaomi.passport.appwhitelist;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class QueryFrequencyManager {
    private final static Integer MAX_QUERIES_PER_DAY = 1000;

    /**
     * Static, so every instance shares the same locks and counts.
     */
    private static ConcurrentHashMap<String, Object> queryFrequencyLocks = new ConcurrentHashMap<>();
    private static Map<String, QueryFrequency> queryFrequencyMap = Collections.synchronizedMap(new HashMap<>());

    private final SPUtil spUtil = new SPUtil();

    /**
     * 判断调用方是否没有超过查询频率限制。
     *
     * @param packageName 要判断的包名
     * @return 如果查询频次未超过限制，则返回 true，否则返回 false 。
     */
    boolean checkFrequency(String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            // putIfAbsent followed by get hands every thread the same lock object for a package,
            // even when two threads insert at once.
            queryFrequencyLocks.putIfAbsent(packageName, new Object());
            synchronized (queryFrequencyLocks.get(packageName)) {
                QueryFrequency queryFrequency = queryFrequencyMap.get(packageName);
                if (queryFrequency == null) {
                    queryFrequency = spUtil.load(packageName);
                    // The stored record may be absent, which the next check treats like a record
                    // from another day.
                    queryFrequencyMap.put(packageName, queryFrequency);
                }
                // A missing or earlier-day record restarts the count at zero with the current
                // time.
                if (queryFrequency == null || !queryFrequency.isForToday()) {
                    queryFrequency = new QueryFrequency();
                    queryFrequencyMap.put(packageName, new QueryFrequency());
                }
                try {
                    // The count before this query decides: with the limit of 1000, a stored 999
                    // allows and stores 1000, and the next call sees 1000 and is denied.
                    result = queryFrequency.frequency < MAX_QUERIES_PER_DAY;
                } finally {
                    // 更新
                    QueryFrequency newValue = queryFrequency.copyIncremented();
                    queryFrequencyMap.put(packageName, newValue);
                    spUtil.save(packageName, newValue);
                }
            }
        }
        return result;
    }

    private static class SPUtil extends SPUtilBase {
        private void save(String packageName, QueryFrequency queryFrequency) {
            saveString(getKey(packageName), queryFrequency.toString());
        }

        private QueryFrequency load(String packageName) {
            return QueryFrequency.fromString(getString(getKey(packageName)));
        }

        private String getKey(String packageName) {
            return String.format("query_frequency_%s", packageName);
        }
    }

    static class QueryFrequency {
        private final static long MS_PER_DAY = TimeUnit.DAYS.toMillis(1);
        @SerializedName("frequency")
        final int frequency;
        @SerializedName("ms")
        final long ms;

        QueryFrequency() {
            this(0, System.currentTimeMillis());
        }

        QueryFrequency copyIncremented() {
            return new QueryFrequency(this.frequency + 1, this.ms);
        }

        private QueryFrequency(int frequency, long ms) {
            this.frequency = frequency;
            this.ms = ms;
        }

        boolean isForToday() {
            // Compares whole days since the epoch, so the count resets at midnight UTC, not local
            // midnight.
            return ms / MS_PER_DAY == System.currentTimeMillis() / MS_PER_DAY;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        public static QueryFrequency fromString(String string) {
            return new Gson().fromJson(string, QueryFrequency.class);
        }
    }
}
