/*
 * Gives the account screens one pattern for a background request. A Builder collects a progress
 * message, the request and what to run on each outcome. The task shows the dialog in onPreExecute,
 * runs the request in doInBackground, and in onPostExecute dismisses the dialog and dispatches by
 * result code. Exceptions map to codes through getResultCode, and codes map to messages through
 * getMessageId. Subclasses may override doInBackground, onRegSuccess and onRegFailed to replace
 * the request and the outcomes while keeping the dispatch.
 */
package com.xiaomi.passport.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.R;
import com.xiaomi.passport.widget.AlertDialog;

import java.io.IOException;

/**
 * Runs a request to the sign-in service in the background, with a progress dialog when it has a
 * message. The request's result code picks what follows: 0 the success runnable, 7 the
 * need-captcha runnable (when set), any other the failure runnable with the code's message, or
 * else a dialog showing it.
 */
public class RegisterRelatedTask extends AsyncTask<Void, Void, Integer> {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NEED_CAPTCHA = 7;
    public static final int RESULT_ACCESS_DENIED = 11;

    protected final Activity mActivity;
    private final Builder mBuilder;
    private ProgressDialog mProgressDialog;

    protected RegisterRelatedTask(Activity activity, Builder builder) {
        mActivity = activity;
        mBuilder = builder;
    }

    /** The result code of a request's failure. */
    public static int getResultCode(Exception e) {
        // Checked in order, so an exception that matches more than one type takes the first code;
        // anything unlisted gives 12, which maps to the unknown-error message.
        if (e instanceof IOException) {
            return 1;
        } else if (e instanceof InvalidResponseException) {
            return 2;
        } else if (e instanceof InvalidCredentialException) {
            return 4;
        } else if (e instanceof InvalidUserNameException) {
            return 5;
        } else if (e instanceof NeedCaptchaException) {
            return RESULT_NEED_CAPTCHA;
        } else if (e instanceof SendVerifyCodeExceedLimitException) {
            return 9;
        } else if (e instanceof AccessDeniedException) {
            return RESULT_ACCESS_DENIED;
        }
        return 12;
    }

    /** The message of a result code. */
    static int getMessageId(int resultCode) {
        // Codes 3 and 6 are never produced by getResultCode but may come from a request's own
        // result. Unlisted codes, such as 12, give the unknown-error text.
        switch (resultCode) {
            case 1:
                return R.string.passport_error_network;
            case 2:
                return R.string.passport_error_server;
            case 3:
                return R.string.passport_error_no_sim;
            case 4:
                return R.string.passport_error_credential;
            case 5:
                return R.string.passport_error_no_user;
            case 6:
                return R.string.passport_error_sim_number;
            // Reached when no need-captcha runnable is set, so the user is told the captcha code
            // is empty.
            case RESULT_NEED_CAPTCHA:
                return R.string.passport_error_empty_captcha_code;
            case 9:
                return R.string.passport_error_send_limit;
            case RESULT_ACCESS_DENIED:
                return R.string.passport_error_access_denied;
            default:
                return R.string.passport_error_unknown;
        }
    }

    @Override
    protected void onPreExecute() {
        if (mBuilder.mProgressMessage != null) {
            // Indeterminate and not cancelable, so the user can't dismiss it while the request
            // runs.
            mProgressDialog = ProgressDialog.show(mActivity, null, mBuilder.mProgressMessage, true, false);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs off the main thread; the runnable must be set unless a subclass overrides this
        // method.
        return mBuilder.mRegRelatedRunnable.run();
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        // Dismissed before the finishing check so that the dialog isn't left on a closing
        // activity; after the check, nothing is shown on one that is finishing.
        dismissProgressDialog();
        if (mActivity.isFinishing()) {
            return;
        }
        if (resultCode == RESULT_OK) {
            onRegSuccess();
        } else if (resultCode == RESULT_NEED_CAPTCHA && mBuilder.mNeedCaptchaRunnable != null) {
            mBuilder.mNeedCaptchaRunnable.run();
        } else {
            onRegFailed(resultCode);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel, so the dialog is dismissed here instead.
        dismissProgressDialog();
    }

    protected void onRegSuccess() {
        if (mBuilder.mRegSuccessRunnable != null) {
            mBuilder.mRegSuccessRunnable.run();
        }
    }

    protected void onRegFailed(int resultCode) {
        // For example, code 1 gives the network-error string, which is handed to the failure
        // runnable or shown in a plain OK dialog.
        String message = mActivity.getString(getMessageId(resultCode));
        if (mBuilder.mRegisterFailedRunnable != null) {
            mBuilder.mRegisterFailedRunnable.run(message);
        } else {
            new AlertDialog.Builder(mActivity).setMessage(message).setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Cleared so that a second call, from onCancelled or onPostExecute, does nothing.
            mProgressDialog = null;
        }
    }

    /** The request: its result code (0 for success). */
    public interface RegisterRelatedRunnable {
        /**
         * Called on the background thread; it returns RESULT_OK or a code such as those from
         * getResultCode.
         */
        int run();
    }

    public interface RegisterFailedRunnable {
        /**
         * Gets the message text of the failure's result code, already resolved from resources.
         */
        void run(String errorReason);
    }

    /**
     * Only the request is required. Without a progress message no dialog is shown; without the
     * other runnables, success does nothing and failures show the alert dialog.
     */
    public static class Builder {
        private final Activity mActivity;
        private String mProgressMessage;
        private RegisterRelatedRunnable mRegRelatedRunnable;
        private Runnable mRegSuccessRunnable;
        private Runnable mNeedCaptchaRunnable;
        private RegisterFailedRunnable mRegisterFailedRunnable;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setProgressDialogMessage(String message) {
            mProgressMessage = message;
            return this;
        }

        public Builder setRegRelatedRunnable(RegisterRelatedRunnable runnable) {
            mRegRelatedRunnable = runnable;
            return this;
        }

        public Builder setRegSuccessRunnable(Runnable runnable) {
            mRegSuccessRunnable = runnable;
            return this;
        }

        public Builder setNeedCaptchaRunnable(Runnable runnable) {
            mNeedCaptchaRunnable = runnable;
            return this;
        }

        public Builder setRegisterFailedRunnable(RegisterFailedRunnable runnable) {
            mRegisterFailedRunnable = runnable;
            return this;
        }

        public RegisterRelatedTask build() {
            return new RegisterRelatedTask(mActivity, this);
        }
    }
}
