/*
 * Holds a certificate's two hashes, built with Builder, so that hashes can be compared by value.
 */
package com.xiaomi.passport.appwhitelist.pojo;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * MD5 and SHA-1 of a signing certificate as uppercase hex; equal when both values are.
 */
public class AppSignatureHash {
    private String md5;
    private String sha1;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppSignatureHash)) {
            return false;
        }
        AppSignatureHash other = (AppSignatureHash) o;
        // TextUtils.equals counts two nulls as equal, so two hashes that both lack a value still
        // match.
        return TextUtils.equals(md5, other.md5) && TextUtils.equals(sha1, other.sha1);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, with null counting as 0, so equal
        // hashes give equal codes.
        return Arrays.hashCode(new Object[]{md5, sha1});
    }

    public static class Builder {
        private final AppSignatureHash mHash = new AppSignatureHash();

        public Builder md5(String md5) {
            mHash.md5 = md5;
            return this;
        }

        public Builder sha1(String sha1) {
            mHash.sha1 = sha1;
            return this;
        }

        /**
         * Returns the builder's one instance, so setters called after build change the built hash.
         */
        public AppSignatureHash build() {
            return mHash;
        }
    }
}
