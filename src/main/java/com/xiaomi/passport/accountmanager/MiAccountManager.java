package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.LocalFeatures.MiLocalFeaturesManager;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.ui.LoginActivity;

/**
 * The Xiaomi account in one of two modes, kept across runs. System mode uses Android's
 * AccountManager with type "com.xiaomi" (the phone's own account app); it is the mode until
 * setUseLocal. Local mode keeps the account in the app's own store and adds it through LoginActivity.
 */
public class MiAccountManager {
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    /** User data key of the account's cUserId, in both modes. */
    public static final String KEY_CUSER_ID = "cUserId";
    private static final String KEY_USE_SYSTEM = "use_system";
    private static final String KEY_NAME = "name";
    private static final String KEY_PASS_TOKEN = "pass_token";
    private static final String KEY_SERVICE_TOKEN = "service_token/";

    private final Context mContext;
    private final SharedPreferences mMode;
    private final SharedPreferences mLocal;

    private MiAccountManager(Context context) {
        mContext = context;
        mMode = context.getSharedPreferences("passport_mode", Context.MODE_PRIVATE);
        mLocal = context.getSharedPreferences("passport_local_account", Context.MODE_PRIVATE);
    }

    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context.getApplicationContext());
    }

    public void setUseSystem() {
        mMode.edit().putBoolean(KEY_USE_SYSTEM, true).apply();
    }

    public void setUseLocal() {
        mMode.edit().putBoolean(KEY_USE_SYSTEM, false).apply();
    }

    public boolean isUseSystem() {
        return mMode.getBoolean(KEY_USE_SYSTEM, true);
    }

    public boolean isUseLocal() {
        return !isUseSystem();
    }

    /** The Xiaomi account of the current mode, or null. */
    public Account getXiaomiAccount() {
        if (isUseSystem()) {
            Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
            return accounts.length > 0 ? accounts[0] : null;
        }
        String name = mLocal.getString(KEY_NAME, null);
        return name == null ? null : new Account(name, ACCOUNT_TYPE);
    }

    public String getUserData(Account account, String key) {
        return isUseSystem() ? AccountManager.get(mContext).getUserData(account, key) : mLocal.getString(key, null);
    }

    /** Keeps a logged-in account as the local one, with its pass token and the service token of sid. */
    public void addLocalAccount(AccountInfo info, String sid) {
        mLocal.edit().clear().putString(KEY_NAME, info.userId).putString(KEY_PASS_TOKEN, info.passToken)
                .putString(KEY_CUSER_ID, info.cUserId).putString(KEY_SERVICE_TOKEN + sid, info.serviceToken).apply();
    }

    /**
     * Adds an account. In local mode LoginActivity is started from the activity; the future is a
     * Bundle with KEY_BOOLEAN_RESULT true and the account after a login, or OperationCanceledException.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (isUseSystem()) {
            return AccountManager.get(mContext).addAccount(accountType, authTokenType, features, options, activity,
                    callback, handler);
        }
        final MiAccountManagerFuture<Bundle> future = new MiAccountManagerFuture<Bundle>(callback, handler);
        activity.startActivity(new Intent(activity, LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_SERVICE_ID, authTokenType)
                .putExtra(LoginActivity.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == Activity.RESULT_OK) {
                            future.set(resultData);
                        } else {
                            future.setException(new OperationCanceledException());
                        }
                    }
                }));
        return future;
    }

    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
            Handler handler) {
        if (isUseSystem()) {
            return AccountManager.get(mContext).removeAccount(account, callback, handler);
        }
        mLocal.edit().clear().apply();
        MiAccountManagerFuture<Boolean> future = new MiAccountManagerFuture<Boolean>(callback, handler);
        future.set(true);
        return future;
    }

    /** The account's token of the type; in local mode the service token of that sid. */
    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (isUseSystem()) {
            return AccountManager.get(mContext).getAuthToken(account, authTokenType, options, activity, callback,
                    handler);
        }
        ServiceTokenResult result = blockingGetServiceToken(authTokenType);
        MiAccountManagerFuture<Bundle> future = new MiAccountManagerFuture<Bundle>(callback, handler);
        if (result.serviceToken == null) {
            future.setException(new AuthenticatorException(result.errorMessage));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, result.serviceToken);
            future.set(bundle);
        }
        return future;
    }

    /** Fetches on the calling thread. */
    public ServiceTokenFuture getServiceToken(Context context, String sid) {
        return new ServiceTokenFuture(blockingGetServiceToken(sid));
    }

    /**
     * System mode asks AccountManager (a cached token first); local mode takes the stored token or fetches one from the
     * sign-in service with the pass token and stores it.
     */
    private ServiceTokenResult blockingGetServiceToken(String sid) {
        Account account = getXiaomiAccount();
        if (account == null) {
            return new ServiceTokenResult(sid, null, null, "no account");
        }
        String cUserId = getUserData(account, KEY_CUSER_ID);
        try {
            if (isUseSystem()) {
                AccountManager accountManager = AccountManager.get(mContext);
                String token = accountManager.peekAuthToken(account, sid);
                return new ServiceTokenResult(sid, token != null ? token
                        : accountManager.blockingGetAuthToken(account, sid, true), cUserId, null);
            }
            String token = mLocal.getString(KEY_SERVICE_TOKEN + sid, null);
            if (token == null) {
                token = XMPassport.loginByPassToken(account.name, mLocal.getString(KEY_PASS_TOKEN, null), sid)
                        .serviceToken;
                mLocal.edit().putString(KEY_SERVICE_TOKEN + sid, token).apply();
            }
            return new ServiceTokenResult(sid, token, cUserId, null);
        } catch (Exception e) {
            return new ServiceTokenResult(sid, null, cUserId, e.toString());
        }
    }

    public MiLocalFeaturesManager getLocalFeatures() {
        return new MiLocalFeaturesManager();
    }
}
