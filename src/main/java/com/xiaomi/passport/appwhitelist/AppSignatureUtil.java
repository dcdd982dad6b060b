/*
 * Reads signing certificates through the package manager of the global context, for comparing and
 * hashing callers. getSignature is the single source of raw signatures. sameSignatureWithMe
 * compares a caller with this app's own signature, which getSelfSignature caches.
 * getValidSignatureHash parses the caller's certificate as X.509, rejects it outside its validity
 * dates and returns its MD5 and SHA1 digests. A failed lookup yields null rather than an
 * exception.
 */
package com.xiaomi.passport.appwhitelist;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.accountsdk.utils.IOUtils;
import com.xiaomi.passport.appwhitelist.pojo.AppSignatureHash;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class AppSignatureUtil {

    /**
     * Static, so all instances share it; it stays null until a lookup succeeds, so a failed lookup
     * is retried on the next call.
     */
    private static volatile Signature selfSignature;// apk 自己的签名信息缓存

    public boolean sameSignatureWithMe(String packageName) {
        final Signature selfSignature = getSelfSignature();
        final Signature signature = getSignature(packageName);
        // Compares the bytes of the first signature of each package; if either side is null the
        // caller counts as different.
        return selfSignature != null && signature != null && Arrays.equals(selfSignature.toByteArray(), signature.toByteArray());
    }

    /**
     * 获取调用方合法证书的签名哈希
     *
     * @param packageName 要判断的调用方包名
     * @return 如果调用方签名证书有效，则返回其 MD5 与 SHA1 值，否则返回 null
     */
    AppSignatureHash getValidSignatureHash(String packageName) {
        AppSignatureHash signatureHash = null;
        ByteArrayInputStream bais = null;
        try {
            final Signature signature = getSignature(packageName);
            if (signature == null) {
                return signatureHash;
            }
            final byte[] signatureByteArray = signature.toByteArray();
            bais = new ByteArrayInputStream(signatureByteArray);

            // Bytes that do not parse, or a certificate outside its validity dates, raise a
            // CertificateException subtype that the catch below swallows, leaving the result null.
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)certFactory.generateCertificate(bais);
            // 检查证书是否合法
            cert.checkValidity();

            // 获取 MD5 值
            String md5 = CloudCoder.getDataMd5Digest(signatureByteArray).toUpperCase();
            // 获取 SHA1 值
            String sha1 = CloudCoder.getDataSha1Digest(signatureByteArray).toUpperCase();

            // Both digests cover the whole encoded certificate and are upper-cased before being
            // packed.
            signatureHash = new AppSignatureHash.Builder().sha1(sha1).md5(md5).build();
        } catch (CertificateException ignore) {
        } finally {
            IOUtils.closeQuietly(bais);
        }
        return signatureHash;
    }

    /**
     * 获取调用方的签名
     *
     * @param packageName 要判断的调用方包名
     * @return 返回调用方的第一个签名，如果获取不到，则返回 null
     */
    Signature getSignature(String packageName) {
        Signature signature = null;
        if (GlobalSetting.getGlobalContext() != null) {
            try {
                // Only the first signature is returned; an uninstalled package raises
                // NameNotFoundException and leaves the result null, as does a missing global
                // context.
                signature = GlobalSetting.getGlobalContext().getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                        .signatures[0];
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return signature;
    }

    /**
     * 返回自身的签名
     *
     * @return 返回自身的签名，如果获取不到，则会返回null。
     */
    Signature getSelfSignature() {
        final Signature finalSelfSignature;
        if (selfSignature != null) {
            finalSelfSignature = selfSignature;
        } else if (GlobalSetting.getGlobalContext() == null) {
            finalSelfSignature = null;
        } else {
            selfSignature = getSignature(GlobalSetting.getGlobalContext().getPackageName());
            finalSelfSignature = selfSignature;
        }
        return finalSelfSignature;
    }
}
