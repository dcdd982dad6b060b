/*
 * Tests AppWhiteListManager's caller permission check under Robolectric. setUp signs the app's own
 * package with sAppCert. install() adds packages with a new uid and a certificate. serve() writes
 * a whitelist JSON file and points SignInService.WHITE_LIST_FILE at it, which is where the tests
 * expect fetches to read from. newManager() builds a manager from new fetcher, frequency and
 * signature helpers, so each test starts with its own helpers. Every served entry carries the MD5
 * and SHA-1 of sCallerCert.
 */
package com.xiaomi.passport.appwhitelist;

import static com.xiaomi.passport.appwhitelist.AppWhiteListManager.CheckPermissionResult.ResultType.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.passport.TestCertificates;
import com.xiaomi.passport.appwhitelist.AppWhiteListManager.CheckPermissionResult;
import com.xiaomi.passport.appwhitelist.AppWhiteListManager.CheckPermissionResult.ResultType;
import com.xiaomi.passport.appwhitelist.AppWhiteListManager.SidCategory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AppWhiteListManagerTest {
    // AppSignatureUtil keeps the app's signature for the process: it is made once too.
    private static KeyPair sKeys;
    /**
     * The app's own certificate, valid from LONG_AGO to FUTURE.
     */
    private static byte[] sAppCert;
    /**
     * Callers' certificate. It comes from the same key as sAppCert but has a different notBefore,
     * so its bytes and hashes differ, and a caller is not taken as the app itself.
     */
    private static byte[] sCallerCert;

    /**
     * Holds whitelist.json; the folder is removed after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;
    /**
     * install() hands out uids upward from here. The value that has not yet been handed out
     * belongs to no package.
     */
    private int mNextUid = 20000;

    @Before
    public void setUp() throws Exception {
        if (sKeys == null) {
            sKeys = TestCertificates.rsaKeyPair();
            sAppCert = TestCertificates.certificate(sKeys, TestCertificates.LONG_AGO, TestCertificates.FUTURE);
            sCallerCert = TestCertificates.certificate(sKeys, TestCertificates.PAST, TestCertificates.FUTURE);
        }
        mApp = RuntimeEnvironment.getApplication();
        // The own-signature comparison reads the app package's signatures, so they are set to
        // sAppCert here.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[]{new Signature(sAppCert)};
    }

    @Test
    public void ownUidAndSameSignatureAreAllowed() {
        AppWhiteListManager manager = AppWhiteListManager.getInstance(mApp);
        assertEquals(ALLOW, manager.checkCallerPermission(mApp, mApp.getApplicationInfo().uid, "s1", true).type);
        // Another package allowed only because it is signed with the app's certificate.
        assertEquals(ALLOW, check(manager, install("com.example.sibling", sAppCert), "s1"));
    }

    @Test
    public void whiteListedHashWithItsSidsIsAllowed() throws Exception {
        int listed = install("com.example.listed", sCallerCert);
        int any = install("com.example.any", sCallerCert);
        // listed gets s1, the guest-account sid g1 and "any" in third place; the second entry has
        // "any" as its only sid.
        serve(entry("com.example.listed", "s1", "ga:g1", "any") + "," + entry("com.example.any", "any"));
        AppWhiteListManager manager = newManager();
        // No list has been fetched yet, so the first check starts a fetch and reports it as
        // pending.
        assertEquals(PENDING_ONLINE_WHITE_LIST_FETCHING, check(manager, listed, "s1"));

        // This second check finds the fetched entry.
        assertEquals(ALLOW, check(manager, listed, "s1"));
        // Allowed even though s9 is not among the listed sids.
        assertEquals(ALLOW, check(manager, listed, "weblogin:s9"));
        // Under the guest-account category, the sid matches the "ga:"-prefixed entry.
        assertEquals(ALLOW, manager.checkCallerPermission(mApp, listed, "g1", SidCategory.GUEST_ACCOUNT, true).type);
        // "any" comes first in this entry, so an unlisted sid is allowed.
        assertEquals(ALLOW, check(manager, any, "s2"));
        // "any" grants every sid only in first place.
        assertEquals(DENIED_NO_PERMISSION, check(manager, listed, "s2"));
    }

    @Test
    public void expiredCertificateIsInvalidAndTheDailyLimitHolds() throws Exception {
        // Valid only from LONG_AGO to PAST.
        byte[] expired = TestCertificates.certificate(sKeys, TestCertificates.LONG_AGO, TestCertificates.PAST);
        int uid = install("com.example.expired", expired);
        AppWhiteListManager manager = newManager();
        // Each of the first 1000 checks is still evaluated and denied for its signature.
        for (int i = 0; i < 1000; i++) {
            assertEquals(DENIED_INVALID_SIGNATURE, check(manager, uid, "s1"));
        }
        // The 1001st check is refused by the frequency limit instead.
        assertEquals(DENIED_QUERY_TOO_FREQUENTLY, check(manager, uid, "s1"));
    }

    @Test
    public void unknownPackageFetchesOnceADay() throws Exception {
        int uid = install("com.example.new", sCallerCert);
        int later = install("com.example.later", sCallerCert);
        serve(entry("com.example.new", "s1"));
        AppWhiteListManager manager = newManager();
        CheckPermissionResult result = manager.checkCallerPermission(mApp, uid, "s1", true);
        assertEquals(PENDING_ONLINE_WHITE_LIST_FETCHING, result.type);
        // Waits for the fetch that the pending result started.
        result.await();
        assertEquals(ALLOW, check(manager, uid, "s1"));

        // The list now includes the later package too.
        serve(entry("com.example.new", "s1") + "," + entry("com.example.later", "s1"));
        // Still denied, because the list was already fetched once that day and this check does not
        // fetch it again.
        assertEquals(DENIED_NO_PERMISSION, check(manager, later, "s1"));
    }

    @Test
    public void uidWithoutPackagesIsDenied() {
        // No package has been installed under the next uid.
        assertEquals(DENIED_NO_PERMISSION, check(newManager(), mNextUid, "s1"));
    }

    @Test
    public void fetchWithoutServiceIsAnIoError() {
        // A missing file makes the fetch fail with an IO error instead of reporting a permission
        // result.
        System.setProperty(SignInService.WHITE_LIST_FILE, new File(mFolder.getRoot(), "missing.json").getPath());
        assertEquals(FETCH_ERROR_IO_EXCEPTION, check(newManager(), install("com.example.offline", sCallerCert), "s1"));
    }

    private AppWhiteListManager newManager() {
        GlobalSetting.setGlobalContext(mApp);
        return AppWhiteListManager.newInstanceForTest(new AppWhiteListFetcherManager(), new QueryFrequencyManager(),
                new AppSignatureUtil());
    }

    private ResultType check(AppWhiteListManager manager, int uid, String sid) {
        return manager.checkCallerPermission(mApp, uid, sid, true).type;
    }

    private int install(String packageName, byte[] cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = mNextUid++;
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // Maps the uid back to its package, so a check given only a uid can find the package and
        // its signature.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(info.applicationInfo.uid, packageName);
        return info.applicationInfo.uid;
    }

    private void serve(String entries) throws Exception {
        File file = new File(mFolder.getRoot(), "whitelist.json");
        // Wraps the entries as an "entries" array, e.g. {"entries":[{...},{...}]}.
        Files.write(file.toPath(), ("{\"entries\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty(SignInService.WHITE_LIST_FILE, file.getPath());
    }

    private static String entry(String packageName, String... sids) throws Exception {
        // Joining with "\",\"" turns ("s1", "ga:g1") into ["s1","ga:g1"]. The hashes are always
        // those of sCallerCert, so only callers signed with it can match an entry.
        return String.format("{\"packageName\":\"%s\",\"sids\":[\"%s\"],\"signatureHashes\":[{\"md5\":\"%s\",\"sha1\":\"%s\"}]}",
                packageName, String.join("\",\"", sids), hex("MD5", 32), hex("SHA-1", 40));
    }

    private static String hex(String algorithm, int digits) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(sCallerCert);
        // Signum 1 reads the digest as unsigned. Zero-padding to 32 (MD5) or 40 (SHA-1) uppercase
        // hex digits keeps leading zero bytes.
        return String.format("%0" + digits + "X", new BigInteger(1, digest));
    }
}
