package com.xiaomi.passport.appwhitelist.pojo;

/**
 * A whitelisted package: the certificate hashes it may be signed with and the sids it may use
 * ("any" first grants every sid).
 */
public class AppWhiteListEntry {
    public String packageName;
    public String[] sids;
    public AppSignatureHash[] signatureHashes;
}
