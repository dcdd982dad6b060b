/*
 * Plays the library's caller: a calling package is installed with its own certificate, and a
 * whitelist file lists it by the MD5 and SHA-1 of that certificate for the sid "passportapi".
 * SignInService is pointed at that file through a system property, and AppWhiteListManager is
 * asked three times, printing each result type. Finally it prints the encrypted content and key
 * for some sample env strings.
 */
package com.xiaomi.passport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.passport.appwhitelist.AppWhiteListManager;
import com.xiaomi.passport.utils.PassportEnvEncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

/**
 * The library calls as a caller makes them: may another app use a sid, and the encrypted envs.
 * The calling app is installed with its own certificate; the sign-in service's whitelist lists it
 * for the sid "passportapi".
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One key pair signs both certificates: the app's own with validity LONG_AGO to FUTURE,
        // the caller's with PAST to FUTURE.
        KeyPair keys = TestCertificates.rsaKeyPair();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(TestCertificates.certificate(keys, TestCertificates.LONG_AGO, TestCertificates.FUTURE))};
        byte[] cert = TestCertificates.certificate(keys, TestCertificates.PAST, TestCertificates.FUTURE);
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        caller.applicationInfo = new ApplicationInfo();
        // Uid 20001 is mapped to the caller's package below, so a check made for that uid resolves
        // to it and its signature.
        caller.applicationInfo.uid = 20001;
        caller.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, caller.packageName);

        File whiteList = File.createTempFile("whitelist", ".json");
        whiteList.deleteOnExit();
        // %S writes the digests in upper case in the whitelist's signatureHashes entry.
        Files.write(whiteList.toPath(), String.format("{\"entries\":[{\"packageName\":\"com.example.caller\",\"sids\":[\"passportapi\"],"
                        + "\"signatureHashes\":[{\"md5\":\"%S\",\"sha1\":\"%S\"}]}]}",
                CloudCoder.getDataMd5Digest(cert), CloudCoder.getDataSha1Digest(cert)).getBytes(StandardCharsets.UTF_8));
        // The property is set before getInstance so the manager reads this file.
        System.setProperty(SignInService.WHITE_LIST_FILE, whiteList.getPath());

        AppWhiteListManager manager = AppWhiteListManager.getInstance(app);
        // "passportapi" is asked twice and then a sid the entry does not list, so the output shows
        // repeated and unlisted cases.
        for (String sid : new String[]{"passportapi", "passportapi", "othersid"}) {
            AppWhiteListManager.CheckPermissionResult result = manager.checkCallerPermission(app, 20001, sid, true);
            // result.type is read only after await returns.
            result.await();
            System.out.println("checkCallerPermission(com.example.caller, " + sid + "): " + result.type);
        }

        String[] envs = {"imei-0001", "wifi-mac-02:00:00:00:00:00", "serial-XYZ"};
        PassportEnvEncryptUtils.EncryptResult encrypted = PassportEnvEncryptUtils.encrypt(envs);
        System.out.println("encrypt content: " + encrypted.content);
        System.out.println("encrypt encryptedKey: " + encrypted.encryptedKey);
    }
}
