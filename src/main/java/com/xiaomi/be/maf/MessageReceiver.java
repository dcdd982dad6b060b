/*
 * Stores the registration id from each push broadcast in a static field. A later broadcast
 * overwrites it, with null if the extra is missing.
 */
package com.xiaomi.be.maf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pushservice.PushRegistrar;

/** Receives the push registration id and keeps it for PassportModule.getMiPushRegId. */
public class MessageReceiver extends BroadcastReceiver {
    /**
     * Static state that other code reads; it is null until the first broadcast arrives in this
     * process.
     */
    public static String mRegId;

    @Override
    public void onReceive(Context context, Intent intent) {
        mRegId = intent.getStringExtra(PushRegistrar.EXTRA_REG_ID);
        Log.d("MessageReceiver", "push registration id " + mRegId);
    }
}
