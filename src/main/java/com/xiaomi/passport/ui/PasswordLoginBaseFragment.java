/*
 * Subclasses put their views into the protected fields, and this class wires their clicks, checks
 * the inputs and runs the password login. A login click is checked field by field, wrapped by
 * blockingForCheckFindDevice and passed to loginByPassword. loginByPassword hands runLoginTask a
 * login callable and a runnable that shows the captcha. When the service answers with
 * NeedCaptchaException, the callable stores the captcha URL and the runnable downloads the image;
 * the image's ick token is kept in mIck for the next login. A successful login from a screen with
 * a phone field saves that phone and its country to private preferences, which
 * getLastLoginPhoneNum and getLastLoginCountryISO read back.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Base of the password login screens: the views they share, their clicks (login, show password,
 * captcha image, forgot password), the login with the captcha when the service asks for one, the
 * last phone login remembered, and texts and buttons set by AppConfigure. An email registration
 * that the screen started ends the login with its account.
 */
public abstract class PasswordLoginBaseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * onActivityResult acts on a result only when it carries this code and RESULT_OK.
     */
    static final int REQUEST_CODE_EMAIL_REGISTER = 16;
    /**
     * Name of the preferences file for the last phone login; the two keys below are the only
     * entries written to it here.
     */
    private static final String PREFS_LAST_LOGIN = "passport_last_login";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_COUNTRY_ISO = "country_iso";

    protected TextView mLoginPromptView;
    protected PassportGroupEditText mAccountNameView;
    protected PassportGroupEditText mAccountPwdView;
    protected EditText mCaptchaCodeView;
    protected ImageView mCaptchaIckView;
    protected View mCaptchaLayoutView;
    protected ImageView mShowPwdImageView;
    /**
     * Current show-password state; onClick flips it and updateShowPasswordState keeps it in step
     * with the views.
     */
    protected boolean mShowPassword;
    protected TextView mForgotPasswordView;
    protected Button mLoginButton;
    protected View mPhoneAccountNameAreaView;
    protected TextView mRegionIsoView;
    /**
     * May stay null on screens without a phone field; loginByPassword then remembers no phone.
     */
    protected EditText mPhoneAccountNameView;
    /**
     * Captcha token paired with the image on screen; downloadCaptcha sets it and the next login
     * sends it, and it is null until a captcha has been downloaded.
     */
    protected String mIck;
    /**
     * Captcha URL from the last NeedCaptchaException; downloadCaptcha reuses it when the image is
     * clicked for a new one.
     */
    private String mCaptchaUrl;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view has been created, so a subclass can configure the fields it filled
        // in onCreateView.
        updateAppConfig();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v == mLoginButton) {
            checkLoginParamsAndStartLogin();
        } else if (v == mShowPwdImageView) {
            // Toggles the state: a shown password becomes hidden, and a hidden one is shown.
            updateShowPasswordState(!mShowPassword);
        } else if (v == mCaptchaIckView) {
            // Clicking the captcha image fetches a new one from the stored URL.
            downloadCaptcha();
        } else if (v == mForgotPasswordView) {
            // Opens the forgot-password URL in whichever app handles the view intent.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(XMPassport.URLs.URL_FORGET_PASSWORD)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled registration, leaves the screen as it is.
        if (requestCode == REQUEST_CODE_EMAIL_REGISTER && resultCode == Activity.RESULT_OK) {
            // A successful registration counts as a login with the new account, which is read from
            // the result intent.
            mOnLoginInterface.onLoginSuccess(EmailRegisterActivity.getAccountInfo(data));
        }
    }

    /** Logs in with the account name, the password and the captcha while one is shown. */
    protected void checkLoginParamsAndStartLogin() {
        final String account = mAccountNameView.getText().toString();
        final String password = mAccountPwdView.getText().toString();
        final String captcha = mCaptchaCodeView.getText().toString();
        // The checks run in order and stop at the first failure, so only one field shows an error;
        // with both account and password empty, only the account is marked.
        if (TextUtils.isEmpty(account)) {
            mAccountNameView.setError(getString(R.string.passport_error_empty_username));
        } else if (TextUtils.isEmpty(password)) {
            mAccountPwdView.setError(getString(R.string.passport_error_empty_pwd));
        } else if (mCaptchaLayoutView.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captcha)) {
            mCaptchaCodeView.setError(getString(R.string.passport_error_empty_captcha_code));
        } else {
            blockingForCheckFindDevice(new Runnable() {
                @Override
                public void run() {
                    // Visibility is checked again when the runnable runs, and a hidden captcha is
                    // sent as null so an old typed code is not sent; mIck is read at that moment
                    // too.
                    loginByPassword(account, password, mCaptchaLayoutView.getVisibility() == View.VISIBLE
                            ? captcha : null, mIck, mServiceId);
                }
            });
        }
    }

    /**
     * Sets the views that AppConfigure configures (none here). The configuration itself is read
     * in the background when LoginActivity starts, not on the main thread at each screen.
     */
    protected void updateAppConfig() {
    }

    protected void updateShowPasswordState(boolean showPassword) {
        // Stored first so that the next click toggles from this state.
        mShowPassword = showPassword;
        SysHelper.updateShowPasswordState(mAccountPwdView, mShowPwdImageView, showPassword, getResources());
    }

    String getLastLoginCountryISO() {
        // Null until a phone login has succeeded once, because the value is written only after
        // success.
        return lastLogin().getString(KEY_COUNTRY_ISO, null);
    }

    String getLastLoginPhoneNum() {
        // This can be an empty string if the phone field was empty at login, since any non-null
        // text is saved.
        return lastLogin().getString(KEY_PHONE, null);
    }

    private SharedPreferences lastLogin() {
        // Needs the fragment attached, because getActivity() supplies the preferences;
        // MODE_PRIVATE keeps the file to this app.
        return getActivity().getSharedPreferences(PREFS_LAST_LOGIN, Context.MODE_PRIVATE);
    }

    /** Shows the view (or not) and its text as configured; unconfigured, it shows by default. */
    void setupTextViewByAppConfig(TextView view, AppConfigure.ConfigureId id, boolean defaultDisplay) {
        view.setVisibility(AppConfigure.getDisplay(id, defaultDisplay) ? View.VISIBLE : View.GONE);
        String text = AppConfigure.getText(id);
        // Without a configured text, the layout's own text stays.
        if (text != null) {
            view.setText(text);
        }
    }

    boolean getConfigureDisplay(AppConfigure.ConfigureId id, boolean defaultDisplay) {
        // Pass-through for subclasses that need only the display flag, without a TextView.
        return AppConfigure.getDisplay(id, defaultDisplay);
    }

    /**
     * Logs in; a captcha asked for is shown and downloaded. After a login from the phone field
     * the phone and its country are remembered.
     */
    protected void loginByPassword(final String account, final String password, final String captcha,
            final String ick, final String serviceId) {
        // Read before the task, so the callable works on fixed values instead of the views; null
        // when the screen has no phone field.
        final String phone = mPhoneAccountNameView == null ? null : mPhoneAccountNameView.getText().toString();
        // A null or empty region falls back to China's code, "CN".
        final String countryIso = TextUtils.isEmpty(mLocaleRegion) ? Locale.CHINA.getCountry() : mLocaleRegion;
        // Fetched up front, so the callable does not need getActivity().
        final SharedPreferences lastLogin = lastLogin();
        runLoginTask(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() throws Exception {
                try {
                    AccountInfo info = XMPassport.loginByPassword(account, password, captcha, ick, serviceId);
                    // Saved only after XMPassport.loginByPassword has returned, so a failed or
                    // captcha-blocked login remembers nothing.
                    if (phone != null) {
                        lastLogin.edit().putString(KEY_PHONE, phone).putString(KEY_COUNTRY_ISO, countryIso).apply();
                    }
                    return info;
                } catch (NeedCaptchaException e) {
                    // Kept for the captcha runnable and for later refreshes, then rethrown so
                    // runLoginTask still sees the login fail.
                    mCaptchaUrl = e.getCaptchaUrl();
                    throw e;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Shows the captcha area, clears any earlier code so the user types the new one,
                // and loads the image from mCaptchaUrl.
                mCaptchaLayoutView.setVisibility(View.VISIBLE);
                mCaptchaCodeView.setText(null);
                downloadCaptcha();
            }
        });
    }

    private void downloadCaptcha() {
        // Runs on the shared passport executor; the post-execute callback updates the image view.
        new DownloadCaptchaTask.Builder().setCaptchaUrl(mCaptchaUrl)
                .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
                    @Override
                    public void run(Pair<Bitmap, String> result) {
                        // A null result leaves the old image and mIck in place.
                        if (result != null) {
                            mCaptchaIckView.setImageBitmap(result.first);
                            // The image and its token are replaced together, so the typed code
                            // matches the token that is sent.
                            mIck = result.second;
                        }
                    }
                }).build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    void statPasswordLoginCountEvent(String key) {
        // The key gets a prefix: for example, "click" becomes "password_login_click".
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "password_login_" + key);
    }

    void statEmailRegisterCountEvent(String key) {
        // The same scheme with another prefix: "click" becomes "email_reg_click".
        MiStatInterface.recordCountEvent(STAT_CATEGORY, "email_reg_" + key);
    }
}
