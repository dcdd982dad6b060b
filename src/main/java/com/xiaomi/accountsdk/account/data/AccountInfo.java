package com.xiaomi.accountsdk.account.data;

/**
 * What a login gives: the user, the pass token and the service token of the sid logged in for.
 */
public class AccountInfo {
    public final String userId;
    public final String passToken;
    public final String serviceToken;
    public final String cUserId;

    public AccountInfo(String userId, String passToken, String serviceToken, String cUserId) {
        this.userId = userId;
        this.passToken = passToken;
        this.serviceToken = serviceToken;
        this.cUserId = cUserId;
    }
}
