package com.xiaomi.passport.utils;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

/**
 * Reads the cUserId, the user id as this app is shown it, of the Xiaomi account.
 */
public class CUserIdUtil {
    private final Context mContext;

    public CUserIdUtil(Context context) {
        mContext = context;
    }

    /** Null without an account. */
    public String getCUserId() {
        MiAccountManager manager = MiAccountManager.get(mContext);
        Account account = manager.getXiaomiAccount();
        return account == null ? null : manager.getUserData(account, MiAccountManager.KEY_CUSER_ID);
    }
}
