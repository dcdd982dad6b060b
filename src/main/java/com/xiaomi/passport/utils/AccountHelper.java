/*
 * Finds the Xiaomi account through MiAccountManager and queries its profile with a service token
 * obtained for a service id.
 */
package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.io.IOException;
import java.util.List;

public class AccountHelper {

    /** The Xiaomi account of MiAccountManager's current mode, or null. */
    public static Account getXiaomiAccount(Context context) {
        return MiAccountManager.get(context).getXiaomiAccount();
    }

    /** Asks the sign-in service, with the account's service token of sid, for the flagged parts of its profile. */
    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(Context context, String sid, List<XiaomiUserCoreInfo.Flag> flags)
            throws IOException, AccessDeniedException, AuthenticationFailureException, InvalidResponseException,
            CipherException {
        // The token for sid is fetched, and its result is read with get() before the query.
        ServiceTokenResult token = MiAccountManager.get(context).getServiceToken(context, sid).get();
        // Without a token there is no query: the token's error message becomes an
        // AuthenticationFailureException for the caller.
        if (token.serviceToken == null) {
            throw new AuthenticationFailureException(token.errorMessage);
        }
        // The account name comes from a second lookup of the current account.
        return XMPassport.getXiaomiUserCoreInfo(getXiaomiAccount(context).name, token.serviceToken, sid, flags);
    }
}
