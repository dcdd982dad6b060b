/*
 * Registers a new account from an email address and a password typed on one screen, checking both
 * locally before calling the sign-in service in the background. onClick either toggles password
 * visibility or validates the input and passes it to register. register runs XMPassport.regByEmail
 * through RegisterRelatedTask and, on success, returns the account's four values as result extras,
 * which getAccountInfo reads back for the caller.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.utils.AccountLog;
import com.xiaomi.passport.R;
import com.xiaomi.passport.task.RegisterRelatedTask;
import com.xiaomi.passport.utils.SysHelper;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * Registration by email address and password (action com.xiaomi.account.action.XIAOMI_ACCOUNT_REG);
 * it finishes with RESULT_OK and the new account, logged in for the sid of its extra service_id.
 */
public class EmailRegisterActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "EmailRegisterActivity";
    /**
     * The success runnable in register writes these four result keys and getAccountInfo reads
     * them. Renaming a key on only one side makes getAccountInfo return null for that value.
     */
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_PASS_TOKEN = "pass_token";
    private static final String EXTRA_SERVICE_TOKEN = "service_token";
    private static final String EXTRA_CUSER_ID = "cuser_id";

    private EditText mEmailView;
    private PassportGroupEditText mPasswordView;
    private ImageView mShowPwdImageView;
    /**
     * Starts false, matching the false that onCreate passes to updateShowPasswordState; onClick
     * flips it and passes the new value on.
     */
    private boolean mShowPassword;

    /** The account of the result. */
    static AccountInfo getAccountInfo(Intent data) {
        return new AccountInfo(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_PASS_TOKEN),
                data.getStringExtra(EXTRA_SERVICE_TOKEN), data.getStringExtra(EXTRA_CUSER_ID));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passport_email_register);
        mEmailView = (EditText) findViewById(R.id.et_email);
        mPasswordView = (PassportGroupEditText) findViewById(R.id.et_account_password);
        mShowPwdImageView = (ImageView) findViewById(R.id.show_password_img);
        mShowPwdImageView.setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        SysHelper.updateShowPasswordState(mPasswordView, mShowPwdImageView, false, getResources());
    }

    @Override
    public void onClick(View v) {
        // Only this image and the register button have this listener, so any view that gets past
        // this check is the register button.
        if (v == mShowPwdImageView) {
            mShowPassword = !mShowPassword;
            SysHelper.updateShowPasswordState(mPasswordView, mShowPwdImageView, mShowPassword, getResources());
            return;
        }
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        // The checks run in order and stop at the first failure, so only one error shows at a
        // time: first an address that doesn't match Patterns.EMAIL_ADDRESS, then an empty
        // password, then a password that SysHelper.checkPasswordPattern rejects.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(R.string.passport_error_invalid_email));
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.passport_error_empty_pwd));
        } else if (!SysHelper.checkPasswordPattern(password)) {
            mPasswordView.setError(getString(R.string.passport_error_illegal_pwd));
        } else {
            register(email, password);
        }
    }

    private void register(final String email, final String password) {
        // The sid is read from the launching intent on each attempt and is passed as it is to
        // regByEmail, so it is null when the extra is absent.
        final String sid = getIntent().getStringExtra(LoginActivity.EXTRA_SERVICE_ID);
        // A one-element array lets the background runnable hand the new account to the success
        // runnable, since a plain local would have to be effectively final.
        final AccountInfo[] account = new AccountInfo[1];
        new RegisterRelatedTask.Builder(this)
                .setProgressDialogMessage(getString(R.string.passport_logging_in))
                .setRegRelatedRunnable(new RegisterRelatedTask.RegisterRelatedRunnable() {
                    @Override
                    public int run() {
                        try {
                            account[0] = XMPassport.regByEmail(email, password, sid);
                            return RegisterRelatedTask.RESULT_OK;
                        } catch (Exception e) {
                            AccountLog.e(TAG, "email registration failed", e);
                            // The exception is turned into RegisterRelatedTask's result code
                            // instead of being thrown out of the background run.
                            return RegisterRelatedTask.getResultCode(e);
                        }
                    }
                })
                .setRegSuccessRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, account[0].userId)
                                .putExtra(EXTRA_PASS_TOKEN, account[0].passToken)
                                .putExtra(EXTRA_SERVICE_TOKEN, account[0].serviceToken)
                                .putExtra(EXTRA_CUSER_ID, account[0].cUserId));
                        finish();
                    }
                })
                .build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }
}
