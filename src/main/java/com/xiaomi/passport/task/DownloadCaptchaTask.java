/*
 * Fetches a captcha image on AsyncTask's background thread and hands the result, or null after an
 * IOException, to a runnable on the main thread. It is built by Builder, which must be given the
 * runnable, since onPostExecute calls it without a null check.
 */
package com.xiaomi.passport.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.utils.AccountLog;

import java.io.IOException;

/**
 * Downloads a captcha: its image and its ick, or null when the download fails.
 */
public class DownloadCaptchaTask extends AsyncTask<Void, Void, Pair<Bitmap, String>> {
    private final String mCaptchaUrl;
    private final OnPostExecuteRunnable mOnPostExecuteRunnable;

    private DownloadCaptchaTask(Builder builder) {
        mCaptchaUrl = builder.mCaptchaUrl;
        mOnPostExecuteRunnable = builder.mOnPostExecuteRunnable;
    }

    @Override
    protected Pair<Bitmap, String> doInBackground(Void... params) {
        try {
            // Only an IOException turns into the null result. The pair's first value is the image
            // and its second the ick.
            return XMPassport.getCaptchaImage(mCaptchaUrl);
        } catch (IOException e) {
            AccountLog.w("DownloadCaptchaTask", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Pair<Bitmap, String> result) {
        // Runs on the main thread, so the runnable may touch views; it gets null on failure.
        mOnPostExecuteRunnable.run(result);
    }

    public interface OnPostExecuteRunnable {
        void run(Pair<Bitmap, String> result);
    }

    public static class Builder {
        private String mCaptchaUrl;
        private OnPostExecuteRunnable mOnPostExecuteRunnable;

        public Builder setCaptchaUrl(String captchaUrl) {
            mCaptchaUrl = captchaUrl;
            return this;
        }

        public Builder setOnPostExecuteRunnable(OnPostExecuteRunnable runnable) {
            mOnPostExecuteRunnable = runnable;
            return this;
        }

        public DownloadCaptchaTask build() {
            return new DownloadCaptchaTask(this);
        }
    }
}
