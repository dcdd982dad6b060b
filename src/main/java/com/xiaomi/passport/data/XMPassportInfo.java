/*
 * Pairs the account's name with a service token of a sid. It is built only when both exist, and it
 * prints with the token and cUserId masked.
 */
package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.utils.AccountHelper;

/**
 * The Xiaomi account's user id with its service token of a sid.
 */
public class XMPassportInfo {
    private final String mUserId;
    private final ServiceTokenResult mServiceToken;

    private XMPassportInfo(String userId, ServiceTokenResult serviceToken) {
        mUserId = userId;
        mServiceToken = serviceToken;
    }

    /** Null without an account or without a service token of sid. */
    public static XMPassportInfo build(Context context, String sid) {
        Account account = AccountHelper.getXiaomiAccount(context);
        if (account == null) {
            return null;
        }
        // getServiceToken fetches on the calling thread and may ask AccountManager or the sign-in
        // service, so build can block.
        ServiceTokenResult result = MiAccountManager.get(context).getServiceToken(context, sid).get();
        return result.serviceToken == null ? null : new XMPassportInfo(account.name, result);
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        // toString(0) masks both the token and the cUserId, e.g. XMPassportInfo{userId=42,
        // ServiceTokenResult{sid=s, serviceToken=***, cUserId=***}}.
        return "XMPassportInfo{userId=" + mUserId + ", " + mServiceToken.toString(0) + "}";
    }
}
