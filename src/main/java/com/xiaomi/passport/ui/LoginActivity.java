package com.xiaomi.passport.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.accountmanager.MiAccountManager;

/**
 * The login screens that local-mode MiAccountManager.addAccount starts. A login or registration
 * ends in onLoginSuccess; an end without it (back) settles addAccount as cancelled.
 */
public class LoginActivity extends Activity {
    /** The sid whose service token the login is for (addAccount's token type). */
    public static final String EXTRA_SERVICE_ID = "service_id";
    /** Where addAccount hears the result: RESULT_OK with the account, or RESULT_CANCELED. */
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
    }

    /**
     * Keeps the account as the local one, with its pass token and its service token of
     * EXTRA_SERVICE_ID, settles addAccount and finishes.
     */
    public void onLoginSuccess(AccountInfo accountInfo) {
        MiAccountManager.get(this).addLocalAccount(accountInfo, getIntent().getStringExtra(EXTRA_SERVICE_ID));
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountInfo.userId);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, MiAccountManager.ACCOUNT_TYPE);
        sendResult(RESULT_OK, result);
        finish();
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
}
