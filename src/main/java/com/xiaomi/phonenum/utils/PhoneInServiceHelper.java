/*
 * Blocks the calling thread until a SIM slot's telephony service state reports in service, or
 * until timeoutMs passes. It registers a service-state listener on a private HandlerThread, using
 * the slot's subscription when one is found. It then waits on a one-count latch that the listener
 * releases. The listener is removed and the thread quit afterwards, whether the wait succeeded,
 * timed out or was interrupted.
 */
package com.xiaomi.phonenum.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class PhoneInServiceHelper {

    /**
     * Waits until the slot's service state is in service; false when the timeout passes first.
     */
    static boolean waitForService(Context context, int slotId, long timeoutMs) throws InterruptedException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null subId, or an API level below N, leaves the manager obtained from the context in
        // use.
        Integer subId = PhoneUtilImpl.getSubId(slotId);
        if (subId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            telephonyManager = telephonyManager.createForSubscriptionId(subId);
        }
        final TelephonyManager manager = telephonyManager;
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array, so both posted runnables share the listener that only the first one
        // creates.
        final PhoneStateListener[] listener = new PhoneStateListener[1];
        final HandlerThread thread = new HandlerThread("phonenum-service");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // A listener calls back on the looper of the thread that makes it, so it is made there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener[0] = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                            latch.countDown();
                        }
                    }
                };
                manager.listen(listener[0], PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        });
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            // This is posted to the same single-threaded looper after the registering runnable, so
            // it runs after listener[0] is set, even when await returned at once.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.listen(listener[0], PhoneStateListener.LISTEN_NONE);
                    thread.quit();
                }
            });
        }
    }
}
