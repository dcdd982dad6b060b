/*
 * Checks that AccountSmsVerifyCodeReceiver, registered for the SMS_RECEIVED broadcast, passes the
 * listener the whole message and its extracted code. Two messages are delivered through
 * PhoneNumServer, and the looper is idled so the queued broadcasts run.
 */
package com.xiaomi.passport.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import numberserver.PhoneNumServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSmsVerifyCodeReceiverTest {

    @Test
    public void smsReceiverReadsTheVerifyCode() {
        final List<String> got = new ArrayList<String>();
        AccountSmsVerifyCodeReceiver receiver = new AccountSmsVerifyCodeReceiver(
                new AccountSmsVerifyCodeReceiver.SmsVerifyCodeMessageListener() {
                    @Override
                    public void onReceived(String smsContent, String vcode) {
                        got.add(smsContent);
                        got.add(vcode);
                    }
                });
        String text = "Code 482913 for 13800138000, valid 10 min";
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        PhoneNumServer.deliverSms(app, "10086", text);
        // This message has no code in it, so the listener must not be called for it.
        PhoneNumServer.deliverSms(app, "10086", "No code for 13800138000");
        shadowOf(Looper.getMainLooper()).idle();
        // Two items mean exactly one callback, and the following assertions tie it to the first
        // message, 482913.
        assertEquals(2, got.size());
        assertEquals(text, got.get(0));
        assertEquals("482913", got.get(1));
    }
}
