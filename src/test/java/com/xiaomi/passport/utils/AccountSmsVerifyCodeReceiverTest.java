package com.xiaomi.passport.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
        receiver.onReceive(RuntimeEnvironment.getApplication(), smsIntent(text));
        receiver.onReceive(RuntimeEnvironment.getApplication(), smsIntent("No code for 13800138000"));
        assertEquals(2, got.size());
        assertEquals(text, got.get(0));
        assertEquals("482913", got.get(1));
    }

    /** An SMS-DELIVER PDU (3GPP) with a UCS-2 body from +8610086. */
    private static Intent smsIntent(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 7, (byte) 0x91, 0x68, 0x01, (byte) 0x80, (byte) 0xf6, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0};
        pdu.write(head, 0, head.length);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
