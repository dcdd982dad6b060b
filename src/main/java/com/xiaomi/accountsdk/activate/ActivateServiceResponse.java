package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

/**
 * Receives what the SIM-activation service reports later, such as the
 * ActivateManager.PromptActivateResult under KEY_PROMPT_ACTIVATE_RESULT. The service gets it as a
 * binder under KEY_RESPONSE and sends the result Bundle in a one-way call; onResult runs on the
 * main thread.
 */
public abstract class ActivateServiceResponse extends Binder {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract void onResult(Bundle result);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        final Bundle result = data.readBundle(getClass().getClassLoader());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
        return true;
    }
}
