package com.xiaomi.passport.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.ActivatorPhoneInfo;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.v2.ui.ActivatorPhoneLoginFragment;
import com.xiaomi.passport.v2.ui.ActivatorPhoneRegisterFragment;
import com.xiaomi.passport.v2.ui.PhoneTicketLoginFragment;
import com.xiaomi.phonenum.PhoneNumKeeper;
import com.xiaomi.phonenum.PhoneNumKeeperFactory;
import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The login screens that local-mode MiAccountManager.addAccount starts. The first screen depends
 * on the SIM numbers that the phone-number keeper obtains: logging in with them when the sign-in
 * service knows one, registering them when it knows none, else SMS login. The screens replace
 * each other in the content view. A login or registration ends in onLoginSuccess; an end without
 * it (back) settles addAccount as cancelled.
 */
public class LoginActivity extends Activity implements BaseFragment.OnLoginInterface {
    private static final String TAG = "LoginActivity";
    /** The sid whose service token the login is for (addAccount's token type). */
    public static final String EXTRA_SERVICE_ID = "service_id";
    /** Where addAccount hears the result: RESULT_OK with the account, or RESULT_CANCELED. */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    private static final String PHONE_NUM_APP_ID = "passport";

    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (savedInstanceState == null) {
            new FirstScreenTask().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
        }
    }

    /** Each screen, also one that Android brings back when the activity is recreated, logs in through this activity. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setOnLoginInterface(this);
        }
    }

    /**
     * Keeps the account as the local one, with its pass token and its service token of
     * EXTRA_SERVICE_ID, settles addAccount and finishes.
     */
    @Override
    public void onLoginSuccess(AccountInfo accountInfo) {
        MiAccountManager.get(this).addLocalAccount(accountInfo, getIntent().getStringExtra(EXTRA_SERVICE_ID));
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountInfo.userId);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, MiAccountManager.ACCOUNT_TYPE);
        sendResult(RESULT_OK, result);
        finish();
    }

    /** A SIM counts as activated when the SIM-activation service says so for any slot. */
    @Override
    public void onCheckPhoneIsActivated(final BaseFragment.PhoneActivatedResultRunnable runnable) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                for (int slot = 0; slot < getSystemService(TelephonyManager.class).getPhoneCount(); slot++) {
                    Bundle info = ActivateManager.get(LoginActivity.this).blockingGetActivateInfo(slot);
                    if (info != null && info.getInt(ActivateManager.KEY_ACTIVATE_STATUS)
                            == ActivateManager.ActivateStatus.ACTIVATED) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean activated) {
                runnable.run(activated);
            }
        }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            sendResult(RESULT_CANCELED, null);
        }
        super.onDestroy();
    }

    /** Only the first result counts. */
    private void sendResult(int resultCode, Bundle result) {
        if (mResultReceiver != null) {
            mResultReceiver.send(resultCode, result);
            mResultReceiver = null;
        }
    }

    /**
     * Reads the screens' configuration, obtains the SIM numbers and asks the sign-in service about
     * each, then shows the first screen.
     */
    private class FirstScreenTask extends AsyncTask<Void, Void, Void> {
        private final List<RegisterUserInfo> mKnown = new ArrayList<RegisterUserInfo>();
        private final List<ActivatorPhoneInfo> mKnownPhones = new ArrayList<ActivatorPhoneInfo>();
        private final List<RegisterUserInfo> mUnknown = new ArrayList<RegisterUserInfo>();
        private final List<ActivatorPhoneInfo> mUnknownPhones = new ArrayList<ActivatorPhoneInfo>();

        @Override
        protected Void doInBackground(Void... params) {
            AppConfigure.update();
            PhoneNumKeeper keeper = new PhoneNumKeeperFactory().createPhoneNumKeeper(LoginActivity.this,
                    PHONE_NUM_APP_ID);
            final CountDownLatch setUp = new CountDownLatch(1);
            final Error[] setUpError = new Error[1];
            keeper.setUp(new PhoneNumKeeper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(Error error) {
                    setUpError[0] = error;
                    setUp.countDown();
                }
            });
            try {
                setUp.await();
                for (int slot = 0; setUpError[0] == Error.NONE && slot < keeper.getSlotCount(); slot++) {
                    PhoneNum phoneNum = keeper.obtainPhoneNum(slot).get();
                    if (phoneNum.errorCode != Error.NONE.code) {
                        AccountLog.i(TAG, "no number of SIM " + slot + ": " + phoneNum);
                        continue;
                    }
                    RegisterUserInfo user = XMPassport.queryPhoneUserInfo(new QueryPhoneInfoParams.Builder()
                            .activatorToken(phoneNum.number, phoneNum.token).build());
                    ActivatorPhoneInfo phone = new ActivatorPhoneInfo(phoneNum.number, phoneNum.token, slot,
                            phoneNum.copywriter, phoneNum.operatorLink);
                    boolean known = user.status != RegisterUserInfo.STATUS_NOT_REGISTERED;
                    (known ? mKnown : mUnknown).add(user);
                    (known ? mKnownPhones : mUnknownPhones).add(phone);
                }
            } catch (Exception e) {
                AccountLog.e(TAG, "SIM numbers not obtained", e);
            } finally {
                keeper.dispose();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Bundle args = getIntent().getExtras();
            BaseFragment fragment;
            if (!mKnown.isEmpty()) {
                fragment = ActivatorPhoneLoginFragment.newInstance(mKnown.get(0), mKnownPhones.get(0), second(mKnown),
                        second(mKnownPhones), args, LoginActivity.this);
            } else if (!mUnknown.isEmpty()) {
                fragment = ActivatorPhoneRegisterFragment.newDualPhoneInstance(mUnknown.get(0), mUnknownPhones.get(0),
                        second(mUnknown), second(mUnknownPhones), args, LoginActivity.this);
            } else {
                fragment = PhoneTicketLoginFragment.newInstance(args);
            }
            SysHelper.replaceToFragment(LoginActivity.this, fragment, false);
        }
    }

    private static <T> T second(List<T> list) {
        return list.size() > 1 ? list.get(1) : null;
    }
}
