/*
 * Decides whether a calling app may reach passToken data for a sid, combining signature checks, a
 * per-package daily query limit and a whitelist of signatures and sids per package. The whitelist
 * lives in entryMap. It is filled from stored preferences when the singleton is built and replaced
 * by updateEntries whenever the fetcher reports a list. When no package of the caller passes,
 * checkCallerPermission asks the fetcher for an online refresh and returns a result whose latch
 * opens once that refresh ends. Marker files read by SuperPermissionInjectionChecker can grant
 * extra signatures or sids on builds not reported as stable.
 */
package com.xiaomi.passport.appwhitelist;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.accountsdk.utils.VersionUtils;
import com.xiaomi.passport.appwhitelist.pojo.AppSignatureHash;
import com.xiaomi.passport.appwhitelist.pojo.AppWhiteList;
import com.xiaomi.passport.appwhitelist.pojo.AppWhiteListEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class AppWhiteListManager {
    private final static String TAG = "AppWhiteListManager";

    private final static String SID_GUEST_ACCOUNT_PREFIX = "ga:";

    private final QueryFrequencyManager queryFrequencyManager;
    /**
     * Maps package name to whitelist entry; touched only under entryMapLock, because a fetch on
     * another thread may replace it while checks read it.
     */
    private final HashMap<String, AppWhiteListEntry> entryMap = new HashMap<>();
    private final Object entryMapLock = new Object();
    private final AppSignatureUtil signatureUtil;
    private final AppWhiteListFetcherManager appWhiteListFetcherManager;
    /**
     * Passed to both fetchLocal and fetchOnline, so stored and downloaded lists both reach
     * updateEntries.
     */
    private final AppWhiteListFetcherManager.OnFetchedCallback onFetchedCallback = new AppWhiteListFetcherManager.OnFetchedCallback() {
        @Override
        public void onFetched(AppWhiteList appWhiteList) {
            updateEntries(appWhiteList);
        }
    };

    /**
     * 返回单例
     */
    public static AppWhiteListManager getInstance(Context context) {
        // The context is set before Holder is first referenced, so the constructor's local load
        // runs with it in place; later calls just overwrite it.
        GlobalSetting.setGlobalContext(context);
        return Holder.INSTANCE;
    }

    static AppWhiteListManager newInstanceForTest(AppWhiteListFetcherManager afetcherManager,
                                                  QueryFrequencyManager afrequencyManager,
                                                  AppSignatureUtil asignatureUtil) {
        return new AppWhiteListManager(afetcherManager, afrequencyManager, asignatureUtil);
    }

    private AppWhiteListManager(AppWhiteListFetcherManager afetcherManager,
                                QueryFrequencyManager afrequencyManager,
                                AppSignatureUtil asignatureUtil) {
        if (afetcherManager == null) {
            throw new IllegalArgumentException("afetcherManager == null");
        }
        if (afrequencyManager == null) {
            throw new IllegalArgumentException("afrequencyManager == null");
        }
        if (asignatureUtil == null) {
            throw new IllegalArgumentException("asignatureUtil == null");
        }
        this.appWhiteListFetcherManager = afetcherManager;
        queryFrequencyManager = afrequencyManager;
        signatureUtil = asignatureUtil;
        // Loads the stored list synchronously, so checks made right after construction already see
        // the last saved whitelist.
        appWhiteListFetcherManager.fetchLocal(onFetchedCallback);
    }

    private AppWhiteListManager() {
        this(new AppWhiteListFetcherManager(), new QueryFrequencyManager(), new AppSignatureUtil());
    }

    /**
     * 设置相关配置信息。
     * <p>
     * 默认情况下无需调用，除非要重写一部分配置信息，比如重写使用的默认在线白名单获取器。
     *
     * @param onlineFetcher 指定一个在线白名单获取器，将替代默认的获取器。
     */
    public void setup(AppWhiteListOnlineFetcher onlineFetcher) {
        if (onlineFetcher == null) {
            throw new IllegalArgumentException("onlineFetcher == null");
        }
        appWhiteListFetcherManager.setOnlineFetcher(onlineFetcher);
    }

    public CheckPermissionResult checkCallerPermission(final Context context, final int callerUid, final String sid, boolean shouldCheckQueryFrequency) {
        return checkCallerPermission(context, callerUid, sid, SidCategory.NORMAL, shouldCheckQueryFrequency);
    }

    /**
     * 判断调用方是否满足访问 passToken 的条件。
     * <p>
     * 与自身签名相同或同一 uid 的调用方直接允许，否则需满足以下条件：
     * <p>
     * - 使用了合法且在白名单内的签名信息
     * <p>
     * - 调用频次不是太高（需要检查时）
     * <p>
     * - sid 在白名单内
     * <p>
     * 不满足且可以在线更新白名单时，会触发在线获取。
     *
     * @param context                  当前上下文
     * @param callerUid                调用方 uid
     * @param sid                      要判断的 sid
     * @param sidCategory              SID 分类
     * @param shouldCheckQueryFrequency 是否需要查询频次检查
     */
    public CheckPermissionResult checkCallerPermission(final Context context, final int callerUid, final String sid, SidCategory sidCategory, boolean shouldCheckQueryFrequency) {
        if (sidCategory == null) {
            throw new IllegalArgumentException("sidCategory == null");
        }

        // A call from this app's own uid is allowed without any further check.
        if (callerUid != context.getApplicationInfo().uid) {
            final String[] packageNames = context.getPackageManager().getPackagesForUid(callerUid);
            // With no package list for the uid, the call is denied without trying an online fetch.
            if (packageNames == null) {
                return CheckPermissionResult.RESULT_OF_NO_PERMISSION;
            }
            //检查签名
            for (String packageName : packageNames) {
                if (signatureUtil.sameSignatureWithMe(packageName)) {
                    return CheckPermissionResult.RESULT_OF_ALLOW;
                }

                // Each check counts one query even when it is denied, so repeated checks use up
                // the daily allowance.
                if (shouldCheckQueryFrequency && !queryFrequencyManager.checkFrequency(packageName)) {
                    return CheckPermissionResult.RESULT_OF_QUERY_TOO_FREQUENTLY;
                }

                AppSignatureHash signatureHash = signatureUtil.getValidSignatureHash(packageName);
                if (signatureHash == null) {
                    return CheckPermissionResult.RESULT_OF_INVALID_SIGNATURE;
                }

                // The signature hash and the sid must both be whitelisted for the same package.
                if (checkAppSignature(packageName, signatureHash)
                        && checkSid(packageName, sid, sidCategory)) {
                    return CheckPermissionResult.RESULT_OF_ALLOW;
                }
            }

            // 从线上获取
            if (appWhiteListFetcherManager.couldFetchOnlineNow()) {
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    // fetchOnline downloads on this thread, so on a normal return the callback has
                    // usually already opened the latch. The latch stays closed only while another
                    // thread's download is running; that thread runs the callback when it ends.
                    appWhiteListFetcherManager.fetchOnline(onFetchedCallback,
                            new Runnable() {
                                @Override
                                public void run() {
                                    latch.countDown();
                                }
                            });
                    // PENDING is returned even when the download finished here, since the entries
                    // may have changed; a caller that awaits can check again.
                    return new CheckPermissionResult(CheckPermissionResult.ResultType.PENDING_ONLINE_WHITE_LIST_FETCHING, latch);
                } catch (AppWhiteListOnlineFetcher.FetchException e) {
                    AccountLog.w(TAG, e.getMessage());
                    // By the time a FetchException arrives, fetchOnline's finally has already run
                    // the callback, so the returned latch is open; the cause picks the IO or the
                    // other error type.
                    CheckPermissionResult.ResultType resultType = e.getCause() instanceof IOException ? CheckPermissionResult.ResultType.FETCH_ERROR_IO_EXCEPTION : CheckPermissionResult.ResultType.FETCH_ERROR_OTHER_EXCEPTION;
                    return new CheckPermissionResult(resultType, latch);
                }
            } else {
                return CheckPermissionResult.RESULT_OF_NO_PERMISSION;
            }
        } else {
            // 同一 uid 的调用直接允许
            return CheckPermissionResult.RESULT_OF_ALLOW;
        }
    }

    /**
     * 判断 AppSignature 是否在 entry 签名列表内
     *
     * @param packageName 要判断的调用方包名
     * @return 如果 entry 的签名列表中包含 signature，则返回 true，否则返回 false。
     */
    boolean checkAppSignature(String packageName, AppSignatureHash signatureHash) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName) && signatureHash != null) {
            AppWhiteListEntry entry = getEntry(packageName);
            if (entry != null && entry.signatureHashes != null) {
                // Each whitelisted hash of the entry is compared through AppSignatureHash.equals.
                for (AppSignatureHash hash : entry.signatureHashes) {
                    if (signatureHash.equals(hash)) {
                        result = true;
                        break;
                    }
                }

                if (!result) {
                    // With no entry, no hash list or no matching hash, a marker file for the
                    // package can still accept the signature.
                    result = getSuperPermissionInjectionChecker().checkSignature(packageName);
                }
            } else {
                result = getSuperPermissionInjectionChecker().checkSignature(packageName);
            }
        }
        return result;
    }

    /**
     * 判断 sid 是否在白名单 entry 内
     *
     * @param packageName 包名
     * @param sid         要判断的 sid
     * @param sidCategory SID 分类
     * @return 如果白名单的 sids 中包含了所传入的 sid，则返回 true，否则返回 false 。
     */
    boolean checkSid(String packageName, String sid, SidCategory sidCategory) {
        if (sidCategory == null) {
            throw new IllegalArgumentException("sidCategory == null");
        }

        boolean result = false;
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(sid)) {
            // 网页登录的 sid 不受白名单限制
            if (sid.startsWith("weblogin:")) {
                result = true;
            } else {
                // Guest sids are looked up with the ga: prefix, e.g. "abc" becomes "ga:abc" while
                // "ga:abc" is kept as is.
                if (sidCategory == SidCategory.GUEST_ACCOUNT && !sid.startsWith(SID_GUEST_ACCOUNT_PREFIX)) {
                    sid = SID_GUEST_ACCOUNT_PREFIX + sid;
                }

                AppWhiteListEntry entry = getEntry(packageName);
                if (entry != null && entry.sids != null) {
                    // Only the first element is tested for "any"; a list starting with it accepts
                    // every sid.
                    if (!(entry.sids.length > 0 && TextUtils.equals("any", entry.sids[0]))) {
                        for (String registeredSid : entry.sids) {
                            if (TextUtils.equals(registeredSid, sid)) {
                                result = true;
                                break;
                            }
                        }

                        if (!result) {
                            result = getSuperPermissionInjectionChecker().checkSid(packageName, sid);
                        }
                    } else {
                        result = true;
                    }
                } else {
                    // Without an entry or sid list, only a marker file can grant the sid.
                    result = getSuperPermissionInjectionChecker().checkSid(packageName, sid);

                }

            }
        }
        return result;
    }

    /**
     * 通过包名获取对应的 AppWhiteListEntry 。
     *
     * @param packageName 指定包名
     * @return 返回 appPackage 对应的 AppWhiteListEntry 。如果没有对应的白名单信息，则返回 null 。
     */
    AppWhiteListEntry getEntry(String packageName) {
        synchronized (entryMapLock) {
            return entryMap.get(packageName);
        }
    }

    /**
     * 根据 newList 更新 entryMap 。
     *
     * @param appWhiteList 新的 appWhiteList
     */
    void updateEntries(AppWhiteList appWhiteList) {
        synchronized (entryMapLock) {
            // Clearing first means a null or entry-less list leaves the map empty, and packages
            // missing from the new list lose their old entry.
            entryMap.clear();

            if (appWhiteList != null && appWhiteList.entries != null) {
                for (AppWhiteListEntry entry : appWhiteList.entries) {
                    // Entries sharing a package name overwrite each other, so the last one in the
                    // list wins.
                    entryMap.put(entry.packageName, entry);
                }
            }
        }
    }

    SuperPermissionInjectionChecker getSuperPermissionInjectionChecker() {
        // A new checker is built on each call; it keeps no state.
        return new SuperPermissionInjectionChecker();
    }

    /**
     * Grants extra permissions through marker files named after the package and sid, consulted
     * only when VersionUtils does not report a stable build.
     */
    static class SuperPermissionInjectionChecker {
        private final static String SUPER_SID = "any";
        private final static String FOLDER = "/data/system/xiaomiaccount/appWhiteList/inject/";
        private final static String FOLDER_SID = FOLDER + "sid/";
        private final static String FOLDER_SIGNATURE = FOLDER + "signature/";

        boolean checkSid(String packageName, String sid) {
            // A file named after the package and the exact sid, or after the package and "any",
            // grants it; e.g. package p with sid ga:abc looks for p.ga:abc, then p.any, under
            // FOLDER_SID.
            if (checkFile(String.format("%s%s.%s", FOLDER_SID, packageName, sid)) || checkFile(String.format("%s%s.%s", FOLDER_SID, packageName, SUPER_SID))) {
                return true;
            }
            return false;
        }

        boolean checkSignature(String packageName) {
            // A file named after the package under FOLDER_SIGNATURE accepts whatever signature
            // that package carries.
            return checkFile(String.format("%s%s", FOLDER_SIGNATURE, packageName));
        }

        private boolean checkFile(String path) {
            boolean result = false;
            // On stable builds every marker lookup returns false.
            if (!VersionUtils.isMiuiStableVersion()) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Pairs an outcome with a latch: await blocks until the latch opens, which is immediate for
     * results built without one.
     */
    public static class CheckPermissionResult {
        public void await() throws InterruptedException {
            latch.await();
        }

        public static enum ResultType {
            ALLOW,
            DENIED_INVALID_SIGNATURE,
            DENIED_QUERY_TOO_FREQUENTLY,
            DENIED_NO_PERMISSION,
            PENDING_ONLINE_WHITE_LIST_FETCHING,
            FETCH_ERROR_IO_EXCEPTION,
            FETCH_ERROR_OTHER_EXCEPTION
        }

        private final CountDownLatch latch;

        private CheckPermissionResult(ResultType type) {
            // A zero-count latch makes await return at once, so the shared constant results never
            // block.
            this(type, new CountDownLatch(0));
        }

        private CheckPermissionResult(ResultType type, CountDownLatch latch) {
            this.type = type;
            this.latch = latch;
        }

        public final ResultType type;

        public final static CheckPermissionResult RESULT_OF_ALLOW = new CheckPermissionResult(ResultType.ALLOW);
        public final static CheckPermissionResult RESULT_OF_INVALID_SIGNATURE = new CheckPermissionResult(ResultType.DENIED_INVALID_SIGNATURE);
        public final static CheckPermissionResult RESULT_OF_QUERY_TOO_FREQUENTLY = new CheckPermissionResult(ResultType.DENIED_QUERY_TOO_FREQUENTLY);
        public final static CheckPermissionResult RESULT_OF_NO_PERMISSION = new CheckPermissionResult(ResultType.DENIED_NO_PERMISSION);
        public final static CheckPermissionResult RESULT_OF_PENDING_ONLINE_FETCHING = new CheckPermissionResult(ResultType.PENDING_ONLINE_WHITE_LIST_FETCHING);
        public final static CheckPermissionResult RESULT_OF_IO_EXCEPTION = new CheckPermissionResult(ResultType.FETCH_ERROR_IO_EXCEPTION);
        public final static CheckPermissionResult RESULT_OF_OTHER_EXCEPTION = new CheckPermissionResult(ResultType.FETCH_ERROR_OTHER_EXCEPTION);

    }

    public static enum SidCategory {
        /**
         * 普通 sid ，按原样检查。
         */
        NORMAL,
        /**
         * 访客账号 sid ，检查时如不带 "ga:" 前缀则补上。
         */
        GUEST_ACCOUNT
    }

    private static class Holder {
        private static final AppWhiteListManager INSTANCE = new AppWhiteListManager();
    }
}
