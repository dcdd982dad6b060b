/*
 * Sends one SMS and blocks for its sent result, and collects incoming SMS texts into a queue that
 * a caller drains with timeouts. A send registers a receiver under a fresh action name, hands a
 * PendingIntent for that action to PhoneUtil.sendSms, and waits on a latch. Receiving registers a
 * receiver for SMS_RECEIVED that stays registered until stopReciveSms. Both kinds of receiver run
 * on one lazily created handler thread.
 */
package com.xiaomi.phonenum.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends SMS and receives SMS texts. Receivers run on a thread of their own, so a caller waiting on
 * any thread, the main one included, still gets the broadcasts.
 */
class SmsUtil {
    private static final String ACTION_SMS_SENT = "com.xiaomi.phonenum.SMS_SENT.";
    /**
     * Makes each send's action unique: for example, the third send listens on ACTION_SMS_SENT + 3.
     * Concurrent sends therefore never read each other's result.
     */
    private static final AtomicInteger sSendCount = new AtomicInteger();
    private static Handler sHandler;

    /**
     * Sends the text and waits for its sent result; true only for RESULT_OK.
     */
    static boolean sendSmsAndWait(Context context, PhoneUtil phoneUtil, int slotId, String destinationAddress,
                                  String text, long timeoutMs) throws TimeoutException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Written on the handler thread. countDown before await returns makes the value visible to
        // the waiting thread.
        final int[] resultCode = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultCode[0] = getResultCode();
                latch.countDown();
            }
        };
        String action = ACTION_SMS_SENT + sSendCount.incrementAndGet();
        register(context, receiver, action, false);
        try {
            // setPackage limits the broadcast to this app. The distinct action also keeps
            // PendingIntent from matching another send's intent despite the shared request code 0.
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            phoneUtil.sendSms(slotId, destinationAddress, text, sentIntent);
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("no sent result in " + timeoutMs + "ms");
            }
            // Any other result code gives false rather than an exception; only a missing result
            // throws.
            return resultCode[0] == Activity.RESULT_OK;
        } finally {
            // Runs on success, timeout and interruption alike, so no send leaves its receiver
            // registered.
            context.unregisterReceiver(receiver);
        }
    }

    static PhoneUtil.SmsWaiter startReciveSms(Context context) {
        SmsReceiver receiver = new SmsReceiver();
        register(context, receiver, Telephony.Sms.Intents.SMS_RECEIVED_ACTION, true);
        return receiver;
    }

    static void stopReciveSms(Context context, PhoneUtil.SmsWaiter smsWaiter) {
        SmsReceiver receiver = (SmsReceiver) smsWaiter;
        context.unregisterReceiver(receiver);
        // Set before the empty offer, so the woken waiter is sure to see it.
        receiver.mStopped = true;
        // Wakes a waiter, which then sees the stop.
        receiver.mTexts.offer("");
    }

    /**
     * The SMS broadcast comes from the phone's radio, so that receiver is exported; the sent
     * result comes back from this app's own PendingIntent.
     */
    private static void register(Context context, BroadcastReceiver receiver, String action, boolean exported) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler(),
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler());
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one thread; that thread serves every
     * later registration and is never quit.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("phonenum-sms");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    private static class SmsReceiver extends BroadcastReceiver implements PhoneUtil.SmsWaiter {
        /**
         * Texts that arrive before waitSms is called stay queued in arrival order, so none is lost
         * between start and wait.
         */
        private final BlockingQueue<String> mTexts = new LinkedBlockingQueue<>();
        private volatile boolean mStopped;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A long text comes as several parts in one broadcast.
            StringBuilder text = new StringBuilder();
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                text.append(message.getMessageBody());
            }
            mTexts.offer(text.toString());
        }

        /**
         * Throws InterruptedException once receiving has been stopped.
         */
        @Override
        public String waitSms(long timeout) throws InterruptedException, TimeoutException {
            // Example: a stop during a 5000 ms poll offers "" and the poll returns it, but the
            // second check turns that into InterruptedException rather than an empty text. A poll
            // that runs out returns null and becomes TimeoutException.
            String text = mStopped ? null : mTexts.poll(timeout, TimeUnit.MILLISECONDS);
            if (mStopped) {
                throw new InterruptedException("sms receiving stopped");
            }
            if (text == null) {
                throw new TimeoutException("no sms in " + timeout + "ms");
            }
            return text;
        }
    }
}
