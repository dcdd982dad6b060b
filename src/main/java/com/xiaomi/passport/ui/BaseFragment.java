package com.xiaomi.passport.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;
import com.xiaomi.passport.widget.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Base of the login and registration screens: the login session's settings (read from the
 * arguments), the host's login interface, logins and registrations with the sign-in service, and
 * statistics.
 */
public abstract class BaseFragment extends Fragment {
    public static final String EXTRA_ON_SETUP_GUIDE = "extra_on_setup_guide";
    public static final String EXTRA_CALLER_PACKAGE = "extra_caller_package";
    public static final String EXTRA_BUILD_REGION_INFO = "extra_build_region_info";
    protected static final String STAT_CATEGORY = "passport";

    protected boolean mOnSetupGuide;
    protected OnLoginInterface mOnLoginInterface;
    protected String mLocaleRegion;
    protected String mCallerPackageName;
    protected String mServiceId;

    protected abstract String getPageName();

    protected int getActionBarTitle() {
        return R.string.passport_login;
    }

    public void setOnLoginInterface(OnLoginInterface onLoginInterface) {
        mOnLoginInterface = onLoginInterface;
    }

    /** Reads the session's settings from the arguments; the sid may come from the activity's intent. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mOnSetupGuide = args.getBoolean(EXTRA_ON_SETUP_GUIDE);
        mServiceId = args.getString(LoginActivity.EXTRA_SERVICE_ID,
                getActivity().getIntent().getStringExtra(LoginActivity.EXTRA_SERVICE_ID));
        mCallerPackageName = args.getString(EXTRA_CALLER_PACKAGE, getActivity().getPackageName());
        mLocaleRegion = args.getString(EXTRA_BUILD_REGION_INFO);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getActionBarTitle());
    }

    /** Logs in the user of a phone proven by its ticket token. */
    protected void loginByPhone(final PhoneTicketLoginParams params) {
        runLoginTask(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                return XMPassport.loginByPhoneTicket(params, mServiceId);
            }
        }, null);
    }

    /** Registers an account for a proven phone; a null password registers it without one. */
    protected void registerByPhone(final PhoneTokenRegisterParams params, final String password) {
        runLoginTask(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                return XMPassport.regByPhone(params, password, mServiceId);
            }
        }, null);
    }

    /**
     * Runs a login or registration in the background with a progress dialog; its account ends the
     * login, a failure shows its message (or runs needCaptchaRunnable when a captcha is asked for).
     */
    protected void runLoginTask(final Callable<AccountInfo> request, Runnable needCaptchaRunnable) {
        final AccountInfo[] account = new AccountInfo[1];
        new RegisterRelatedTask.Builder(getActivity())
                .setProgressDialogMessage(getString(R.string.passport_logging_in))
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        try {
                            account[0] = request.call();
                            return RegisterRelatedTask.RESULT_OK;
                        } catch (Exception e) {
                            AccountLog.e(getPageName(), "login failed", e);
                            return RegisterRelatedTask.getResultCode(e);
                        }
                    }
                })
                .setRegSuccessRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mOnLoginInterface.onLoginSuccess(account[0]);
                    }
                })
                .setNeedCaptchaRunnable(needCaptchaRunnable)
                .build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /** Shows a placeholder, then the avatar once downloaded; one that can't be had leaves the placeholder. */
    protected void downloadUserAvatarAndRefresh(final ImageView avatarView, final String avatarUrl, Resources res) {
        avatarView.setImageDrawable(res.getDrawable(R.drawable.passport_avatar_default, null));
        if (TextUtils.isEmpty(avatarUrl)) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    URLConnection connection = new URL(avatarUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (InputStream in = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    AccountLog.w(getPageName(), "no avatar from " + avatarUrl + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap avatar) {
                if (avatar != null) {
                    avatarView.setImageBitmap(avatar);
                }
            }
        }.executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /** The find-device check belongs to a system feature that this device lacks: the action runs. */
    protected void blockingForCheckFindDevice(Runnable runnable) {
        runnable.run();
    }

    /** Asks whether to skip logging in (setup guide); yes ends the login without an account. */
    protected void blockingSkipLoginDialogForFindDevice() {
        statProvisionClickSkipLoginBtn();
        blockingForCheckFindDevice(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.passport_skip_login)
                        .setMessage(getString(R.string.passport_skip_login_prompt))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                statProvisionClickConfirmSkipLoginBtn();
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create().show();
            }
        });
    }

    protected void statPhoneRegisterCountEvent(String key, boolean isUplinkReg) {
        MiStatInterface.recordCountEvent(STAT_CATEGORY, (isUplinkReg ? "uplink_reg_" : "downlink_reg_") + key);
    }

    protected void statAddAccountCountEvent(String key) {
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "add_account_" + key);
    }

    protected void statProvisionClickSkipLoginBtn() {
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "provision_click_skip_login_btn");
    }

    protected void statProvisionClickConfirmSkipLoginBtn() {
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "provision_click_confirm_skip_login_btn");
    }

    /** What the host of the screens does for them. */
    public interface OnLoginInterface {
        /** Tells the runnable, on the main thread, whether a SIM of the device is activated. */
        void onCheckPhoneIsActivated(PhoneActivatedResultRunnable runnable);

        /** A login or registration gave this account. */
        void onLoginSuccess(AccountInfo accountInfo);
    }

    public interface PhoneActivatedResultRunnable {
        void run(boolean isActivated);
    }
}
