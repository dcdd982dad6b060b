/*
 * Built with its listener; on each broadcast it joins the bodies of all message parts before
 * searching for the code.
 */
package com.xiaomi.passport.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a verification code (the first run of 4 to 8 digits) out of an incoming SMS
 * (android.provider.Telephony.SMS_RECEIVED) and hands it to its listener.
 */
public class AccountSmsVerifyCodeReceiver extends BroadcastReceiver {
    /**
     * The lookarounds reject digits next to the run, so "code 123456" gives "123456", while
     * "123456789" gives no match rather than its first 8 digits.
     */
    private static final Pattern VERIFY_CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private final SmsVerifyCodeMessageListener mListener;

    public interface SmsVerifyCodeMessageListener {
        void onReceived(String smsContent, String vcode);
    }

    public AccountSmsVerifyCodeReceiver(SmsVerifyCodeMessageListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Intents without messages are ignored.
        if (messages == null) {
            return;
        }
        StringBuilder content = new StringBuilder();
        // The parts of a multi-part SMS are joined, so a code split across them is found whole.
        for (SmsMessage message : messages) {
            content.append(message.getMessageBody());
        }
        Matcher matcher = VERIFY_CODE.matcher(content);
        // Only the first match is passed on; without a match, the listener is not called.
        if (matcher.find()) {
            mListener.onReceived(content.toString(), matcher.group());
        }
    }
}
