/*
 * Exposes passport account, token and device-info calls to JavaScript as the "Passport" bridge
 * module. Each bridge method that touches accounts starts with init, which fetches the account
 * manager lazily, and then either settles its Promise or only logs. Adding an account, a granted
 * system-mode permission and a local-mode removal all end in refreshState, which builds a status
 * map off the main thread and resolves the caller's promise with it. Blocking token and user-info
 * calls run in AsyncTask subclasses, and AsyncTaskBase wraps some of them in a progress dialog.
 * Device queries use system services fetched once in the constructor.
 */
package com.brirotix;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.be.maf.MainApplication;
import com.xiaomi.be.maf.MessageReceiver;
import com.xiaomi.be.maf.R;
import com.xiaomi.passport.LocalFeatures.LocalFeaturesManagerCallback;
import com.xiaomi.passport.LocalFeatures.LocalFeaturesManagerFuture;
import com.xiaomi.passport.LocalFeatures.MiLocalFeaturesManager;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.CUserIdUtil;
import com.xiaomi.passport.utils.RuntimePermissionActor;
import com.xiaomi.passport.utils.RuntimePermissionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every account call shares one manager, and the manager's system/local mode is state that
 * persists between bridge calls. Because of that, resolveState and removeAccount give different
 * results depending on which add method was called last.
 */
public class PassportModule extends ReactContextBaseJavaModule {

    /**
     * Static, so reInitPushRegId can hand the application context to the push setup. It is
     * overwritten each time a module instance is constructed.
     */
    private static ReactApplicationContext pReactApplicationContext;
    /**
     * One service id is used everywhere: for the service token, the auth token type, addAccount
     * and the STS lookup.
     */
    private static final String PASSPORT_API_SID = "maf_api";
    private static final String TAG = "passport";
    /**
     * Stays null until init runs, so any method that uses it must call init first.
     */
    private MiAccountManager mAccountManager;
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;

    /**
     * The telephony and location services are looked up once here and reused by the device-info
     * methods below.
     */
    public PassportModule(ReactApplicationContext reactContext) {
        super(reactContext);
        pReactApplicationContext = reactContext;
        telephonyManager = (TelephonyManager) pReactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) pReactApplicationContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public String getName() {
        // This is the name JavaScript uses to find the module on the native modules object.
        return "Passport";
    }

    /**
     * The manager is created from the current activity only on the first call. Later calls keep
     * that instance even if the activity changes.
     */
    public void init() {
        if (mAccountManager == null) {
            mAccountManager = MiAccountManager.get(getCurrentActivity());
        }
    }

    /**
     * 添加小米账号
     */
    @ReactMethod
    public void addSystemAccount(Promise promise) {
        init();
        // System mode needs GET_ACCOUNTS. The granted path resolves refreshState's map; the denied
        // path rejects.
        mAccountManager.setUseSystem();
        checkSystemDangerousPermission(promise);
    }

    @ReactMethod
    public void addLocalAccount(Promise promise) {
        init();
        // Local mode is set before addAccount, so the status map built after the add flow is taken
        // in this mode.
        mAccountManager.setUseLocal();
        addAccount(promise);
    }

    /**
     * 退出小米账号
     */
    @ReactMethod
    public void removeAccount(final Promise promise) {
        // Removal behaves differently in each mode. In system mode, the device account is left in
        // place: the manager is only switched to local mode and the promise resolves true.
        init();
        if (mAccountManager.isUseSystem()) {
            mAccountManager.setUseLocal();
            promise.resolve(true);
        } else if (mAccountManager.isUseLocal()) {
            Account account = AccountHelper.getXiaomiAccount(getCurrentActivity());
            // With no local account there is nothing to remove, so the promise resolves true at
            // once instead of returning a status map.
            if (account == null) {
                promise.resolve(true);
            } else {
                mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        // Once removal finishes, the caller receives the refreshed status map
                        // rather than a boolean, whatever the removal result was.
                        refreshState(promise);
                    }
                }, null);
            }
        }
    }

    /**
     * 从服务器端获取maf_api 的serviceToken
     */
    @ReactMethod
    public void getServiceToken(final Promise promise) {
        init();
        // The token request runs in doInBackground, off the main thread. AsyncTaskBase wraps it in
        // a progress dialog. The promise resolves the service token, or null without one.
        new AsyncTaskBase<ServiceTokenResult>() {

            @Override
            protected ServiceTokenResult doInBackground(Void... voids) {
                // get() blocks until the token future completes, which is why this call must stay
                // in doInBackground.
                return mAccountManager.getServiceToken(getCurrentActivity(), PASSPORT_API_SID).get();
            }

            @Override
            protected void onPostExecute(ServiceTokenResult serviceTokenResult) {
                // The super call dismisses the progress dialog opened in onPreExecute.
                super.onPostExecute(serviceTokenResult);
                Log.v(TAG, "serviceTokenResult: " + serviceTokenResult.toString(3));
                promise.resolve(serviceTokenResult.serviceToken);

            }
        }.execute();
    }

    /**
     * 获取cUserId
     * 注意，区别于获取userId，
     */
    @ReactMethod
    public void getCUserId() {
        init();
        // The id is only written to the log. This method takes no promise, so nothing is returned
        // to JavaScript.
        new AsyncTaskBase<String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return new CUserIdUtil(getCurrentActivity()).getCUserId();
            }

            @Override
            protected void onPostExecute(String cUserId) {
                super.onPostExecute(cUserId);
                Log.v(TAG, String.valueOf(cUserId));
            }
        }.execute();

    }

    @ReactMethod
    public void getAuthToken() {
        init();
        Account account = AccountHelper.getXiaomiAccount(getCurrentActivity());
        // With no account on the device this method does nothing. Only whether a token came is
        // logged, not the token; the three checked exceptions are logged and swallowed.
        if (account != null) {
            // The three exceptions below are the checked exceptions that getResult declares on an
            // AccountManagerFuture.
            mAccountManager.getAuthToken(account, PASSPORT_API_SID, null, getCurrentActivity(),
                    new AccountManagerCallback<Bundle>() {
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                if (!TextUtils.isEmpty(authToken)) {
                                    Log.v(TAG, "got authToken of type " + PASSPORT_API_SID);
                                } else {
                                    Log.v(TAG, "failed to get authToken of type " + PASSPORT_API_SID);
                                }

                            } catch (OperationCanceledException e) {
                                AccountLog.e(TAG, "get auth token", e);
                            } catch (IOException e) {
                                AccountLog.e(TAG, "get auth token", e);
                            } catch (AuthenticatorException e) {
                                AccountLog.e(TAG, "get auth token", e);
                            }
                        }
                    }, null);
        }

    }

    @ReactMethod
    public void getXiaomiCoreInfo() {
        init();
        // A plain AsyncTask is used here, so no progress dialog is shown.
        new AsyncTask<Void, Void, XiaomiUserCoreInfo>() {
            @Override
            protected XiaomiUserCoreInfo doInBackground(Void... voids) {
                // Only the BASE_INFO flag is requested, which is enough for the avatar address and
                // user name logged below.
                List<XiaomiUserCoreInfo.Flag> flagList = new ArrayList<XiaomiUserCoreInfo.Flag>();
                flagList.add(XiaomiUserCoreInfo.Flag.BASE_INFO);
                try {
                    return AccountHelper.getXiaomiUserCoreInfo(getCurrentActivity(), "vr", flagList);
                } catch (AccessDeniedException e) {
                    e.printStackTrace();
                } catch (AuthenticationFailureException e) {
                    e.printStackTrace();
                } catch (InvalidResponseException e) {
                    e.printStackTrace();
                } catch (CipherException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any of the five exceptions above ends up here. A null result makes onPostExecute
                // log nothing, and JavaScript gets no reply because there is no promise.
                return null;
            }

            @Override
            protected void onPostExecute(XiaomiUserCoreInfo xiaomiUserCoreInfo) {
                if (xiaomiUserCoreInfo != null) {
                    Log.v(TAG, "avatar address: " + xiaomiUserCoreInfo.avatarAddress);
                    Log.v(TAG, "userName: " + xiaomiUserCoreInfo.userName);
                }
            }
        }.execute();

    }

    @ReactMethod
    public void getUserId(Promise promise) {
        init();
        XMPassportInfo xmPassportInfo = XMPassportInfo.build(getCurrentActivity(), PASSPORT_API_SID);
        // With no passport info, the promise resolves null instead of rejecting, so the caller
        // must check for null.
        if (xmPassportInfo == null) {
            AccountLog.w(TAG, "null passport info");
            promise.resolve(null);
            return;
        }
        Log.d(TAG, xmPassportInfo.toString());
        String userId = xmPassportInfo.getUserId();
        Log.d(TAG, userId);
        promise.resolve(userId);
    }

    /**
     * 封装一个获取XiaomiPushRegId的方法：
     */

    @ReactMethod
    public void getMiPushRegId(Promise promise) {
        // Reads whatever the static field holds at call time. It does not wait for push
        // registration to finish.
        String regId = MessageReceiver.mRegId;
        Log.d("Passport miPushRegId", "MAF: " + regId);
        promise.resolve(regId);

    }

    @ReactMethod
    public void getImei(Promise promise) {
        // Starts as an empty string, so a throwing getDeviceId (for example a SecurityException
        // without phone-state permission) resolves "" instead of rejecting.
        String imei = "";
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {

        }
        // getDeviceId itself may also return null, and that value is passed straight through.
        promise.resolve(imei);
    }

    @ReactMethod
    public void reInitPushRegId(Promise promise) {
        Log.d("Passport miPushRegId", "reInitPushRegId");
        try {
            // Any exception is only logged, and the promise always resolves with an empty string.
            // The new push id has to be read later through getMiPushRegId.
            MainApplication.reInitPush(pReactApplicationContext);
        } catch (Exception e) {
            Log.d("Passport miPushRegId e", String.valueOf(e));
        }
        promise.resolve("");
    }

    @ReactMethod
    public void getNativePhoneNumber(Promise promise) {
        // getLine1Number may return null or an empty string, and the value is passed through
        // unchanged.
        String phoneNumber = telephonyManager.getLine1Number();
        Log.d("telephonyManager", "getNativePhoneNumber" + phoneNumber);
        promise.resolve(phoneNumber);
    }

    @ReactMethod
    public void isOPenGPS(Promise promise) {
        // Only the GPS provider is checked. A device with just network location enabled resolves
        // false.
        promise.resolve(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

    }

    /**
     * 刷新登陆状态
     */
    private void refreshState(final Promise promise) {
        // The token may be fetched from the network, so the map is made off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The promise is settled from the worker thread once the map is built.
                resolveState(promise);
                return null;
            }
        }.execute();
    }

    /**
     * The "code" value tells JavaScript the state: "0" means no account, "1" means system mode and
     * "2" means any other mode. For example, with an account in local mode the map is
     * {"code":"2","token":<serviceToken>,"userId":<cUserId>}.
     */
    private void resolveState(Promise promise) {
        Account account = AccountHelper.getXiaomiAccount(getCurrentActivity());
        WritableMap map = new WritableNativeMap();//用于 JS 代码回调

        if (account == null) {
            map.putString("code", "0");
            Log.v(TAG, "account is null");
        } else if (mAccountManager.isUseSystem()) {
            // get() blocks on the token request, which is why resolveState runs only through
            // refreshState's background task.
            ServiceTokenResult str = mAccountManager.getServiceToken(getCurrentActivity(), PASSPORT_API_SID).get();

            map.putString("code", "1");
            map.putString("token", str.serviceToken);
            // "userId" holds the token result's cUserId, not the value getUserId returns.
            map.putString("userId", str.cUserId);
            Log.v(TAG, "mAccountManager.isUseSystem: " + account.name);

        } else {
            ServiceTokenResult str = mAccountManager.getServiceToken(getCurrentActivity(), PASSPORT_API_SID).get();
            map.putString("code", "2");
            map.putString("token", str.serviceToken);
            map.putString("userId", str.cUserId);
            Log.v(TAG, "mAccountManager else: " + account.name);
        }
        promise.resolve(map); //执行成功回调方法
    }

    /**
     * The helper chooses one of the two runnables. If GET_ACCOUNTS is missing it asks for it
     * (request code 1) and shows the explanation dialog built below, so the promise settles only
     * after the user answers.
     */
    private void checkSystemDangerousPermission(final Promise promise) {
        new RuntimePermissionHelper.Builder()
                .runnableIfDenied(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "NO permission for GET_ACCOUNT");
                        promise.reject("NO permission for GET_ACCOUNT");
                    }
                })
                .runnableIfGranted(new Runnable() {
                    @Override
                    public void run() {
                        // 成功获取权限
                        refreshState(promise);
                    }
                })
                .actor(new RuntimePermissionActor.Builder()
                        .activity(getCurrentActivity())
                        .requestCode(1)
                        .requestedPermission(Manifest.permission.GET_ACCOUNTS)
                        .explainDialogOkText(android.R.string.ok)
                        .explainDialogCancelText(android.R.string.cancel)
                        .explainDialogTitle(R.string.get_account_dialog_title)
                        .explainDialogMessage(R.string.get_account_dialog_message)
                        .build())
                .build().checkAndRun();
    }

    /**
     * An empty options bundle is passed, and the null features argument asks for no particular
     * account features.
     */
    private void addAccount(final Promise promise) {
        Bundle optionsBundle = new Bundle();
        mAccountManager.addAccount(
                "com.xiaomi",
                PASSPORT_API_SID,
                null,
                optionsBundle,
                getCurrentActivity(),
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // KEY_BOOLEAN_RESULT defaults to false when it is absent, so an add
                            // flow that ends without that key is logged as failed.
                            boolean result = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                            if (result) {
                                Log.v(TAG, "Add account succeed!");
                            } else {
                                Log.v(TAG, "Add account failed or not finished!");
                            }

                        } catch (OperationCanceledException e) {
                            AccountLog.e(TAG, "add account", e);
                        } catch (AuthenticatorException e) {
                            AccountLog.e(TAG, "add account", e);
                        } catch (IOException e) {
                            AccountLog.e(TAG, "add account", e);
                        } finally {
                            // The finally block makes the promise settle on every path. For
                            // example, if the user cancels, OperationCanceledException is logged
                            // and the map still resolves, with code "0" if no account exists.
                            refreshState(promise);
                        }
                    }
                },
                null);
    }

    /**
     * The password prompt appears only when an account exists. An empty entry just logs the error
     * key, and no request is sent.
     */
    private void getStsUrl() {
        final Account account = AccountHelper.getXiaomiAccount(getCurrentActivity());
        if (account != null) {
            final EditText editText = new EditText(getCurrentActivity());
            editText.setHint(R.string.passport_input_password_hint);
            new AlertDialog.Builder(getCurrentActivity()).setTitle(account.name).setView(editText)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = editText.getText().toString();
                            if (TextUtils.isEmpty(password)) {
                                logMessageKey("passport_error_empty_pwd");
                            } else {
                                getStsUrl(account, password, PASSPORT_API_SID);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private void getStsUrl(final Account account, final String password, final String sid) {
        MiLocalFeaturesManager localFeaturesManager = mAccountManager.getLocalFeatures();
        // The null argument is passed in the slot between the service id and the activity.
        localFeaturesManager.getStsUrl(account.name, password, sid,
                null, getCurrentActivity(), new LocalFeaturesManagerCallback<Bundle>() {

                    @Override
                    public void run(LocalFeaturesManagerFuture<Bundle> future) {
                        try {
                            // The result is read from the "sts_url" key. An empty or missing value
                            // is logged as "null sts url".
                            String stsUrl = future.getResult().getString("sts_url");
                            Log.v(TAG, TextUtils.isEmpty(stsUrl) ? "null sts url" : "sts url: " + stsUrl);

                        } catch (OperationCanceledException e) {
                            AccountLog.e(TAG, "get sts url", e);
                        } catch (IOException e) {
                            AccountLog.e(TAG, "get sts url", e);
                        } catch (AuthenticatorException e) {
                            AccountLog.e(TAG, "get sts url", e);
                        } catch (InvalidCredentialException e) {
                            AccountLog.e(TAG, "get sts url", e);
                            logMessageKey("passport_error_illegal_pwd");
                        } catch (InvalidUserNameException e) {
                            AccountLog.e(TAG, "get sts url", e);
                            logMessageKey("passport_error_empty_username");
                        } catch (AccessDeniedException e) {
                            AccountLog.e(TAG, "get sts url", e);
                            logMessageKey("passport_access_denied");
                        } catch (InvalidResponseException e) {
                            AccountLog.e(TAG, "get sts url", e);
                            logMessageKey("passport_error_server");
                        } catch (IllegalDeviceException e) {
                            AccountLog.e(TAG, "get sts url", e);
                            logMessageKey("passport_error_device_id");
                        } catch (AuthenticationFailureException e) {
                            AccountLog.e(TAG, "get sts url", e);
                        }
                    }
                }, null);
    }

    /**
     * Subclasses that override onPostExecute must call super, or the dialog stays on screen.
     * onPreExecute opens the dialog on the UI thread before doInBackground runs.
     */
    private abstract class AsyncTaskBase<T> extends AsyncTask<Void, Void, T> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is built from the activity that is current when execute is called.
            progressDialog = new ProgressDialog(getCurrentActivity());
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(T t) {
            progressDialog.dismiss();
        }
    }

    /**
     * The key is only written to the verbose log. It is not looked up as a string resource or
     * shown to the user.
     */
    private void logMessageKey(String text) {
        Log.v(TAG, text);
    }


}
