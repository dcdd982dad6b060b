package com.xiaomi.passport.LocalFeatures;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;

import java.io.IOException;

/**
 * Account features that ask the sign-in service with the user's password.
 */
public class MiLocalFeaturesManager {

    /**
     * Logs in with the password and gives, under "sts_url", the address of a web page that takes
     * the service token of sid. The callback runs on the handler's thread (the main thread without
     * one); the request is made when it reads the future.
     */
    public LocalFeaturesManagerFuture<Bundle> getStsUrl(final String user, final String password, final String sid,
            Bundle options, Activity activity, final LocalFeaturesManagerCallback<Bundle> callback, Handler handler) {
        final LocalFeaturesManagerFuture<Bundle> future = new LocalFeaturesManagerFuture<Bundle>() {
            @Override
            public Bundle getResult() throws IOException, InvalidUserNameException, InvalidCredentialException,
                    AuthenticationFailureException {
                Bundle result = new Bundle();
                result.putString("sts_url", XMPassport.getStsUrl(user, password, sid));
                return result;
            }
        };
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        });
        return future;
    }
}
