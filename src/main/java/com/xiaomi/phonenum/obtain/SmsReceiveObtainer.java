/*
 * Obtains a slot's number from an incoming SMS. It waits for a message carrying a unikey tagged
 * with the configured sms id, sends that unikey to the follow-up URL as a query parameter, and
 * parses the reply. The SmsWaiter comes from the ObtainHandler given at construction, so reception
 * must already be started there before obtainPhoneNum runs. A timeout or interruption while
 * waiting is logged and yields RECIVE_UNIKEY_FAILED, while a bad verify response is thrown as an
 * IOException.
 */
package com.xiaomi.phonenum.obtain;

import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeoutException;

public class SmsReceiveObtainer extends PhoneNumObtainer {
    private static final String TAG = "SmsReceiveObtainer";
    /**
     * At most three messages are read per call, however much of the wait budget is left.
     */
    private static final int WAIT_SMS_COUNT = 3;
    private Logger logger = LoggerManager.getLogger();

    private final Config config;
    private PhoneUtil.SmsWaiter smsWaiter;

    public SmsReceiveObtainer(@NonNull Config config, ObtainHandler obtainHandler) {
        super(config, obtainHandler);
        this.config = config;
        // Captured once, so every call on this obtainer reads from the same waiter.
        this.smsWaiter = obtainHandler.smsWaiter;
    }

    @Override
    public PhoneNum obtainPhoneNum(int slotId) throws IOException {
        // Stays null when no message matches, on timeout and on interruption, and all three lead
        // to RECIVE_UNIKEY_FAILED.
        String unikey = null;
        try {
            unikey = waitUnikey(smsWaiter, config.smsId, WAIT_SMS_COUNT, config.waitTime);
        } catch (TimeoutException e) {
            logger.e(TAG, "waitUnikey Timeout:" + config.waitTime, e);
        } catch (InterruptedException e) {
            logger.e(TAG, "waitUnikey Interrupted:", e);
        }

        PhoneNum result;
        if (unikey == null) {
            result = Error.RECIVE_UNIKEY_FAILED.result();
        } else {
            Request request = new Request.Builder()
                    .url(config.followUpUrl)
                    .appendQuery("unikey=" + unikey)
                    .build();
            // Unlike the unikey wait, an HTTP failure is not mapped to an Error: a null, non-200
            // or bodiless response is thrown to the caller as an IOException.
            Response response = httpFactory.createHttpClient().excute(request);
            logger.d(TAG, "verify response：" + response);
            if (response != null && response.code == HttpURLConnection.HTTP_OK && response.body != null) {
                result = parsePhoneNumberResult(slotId, response.body, true);
            } else {
                throw new IOException("SmsReceiveObtainer" + "verify response:" + response);
            }
        }
        return result;
    }

    /**
     * Reads up to maxWaitCount messages within one overall budget of waitTime ms, counted from
     * entry, and gives each read only the time that remains. Returns the first unikey whose
     * trailing id equals smsId, or null once the count runs out. A message without "ACT", one that
     * is too short, or one with another id still uses up a count.
     */
    private String waitUnikey(PhoneUtil.SmsWaiter waiter, @NonNull String smsId, int maxWaitCount, long waitTime) throws TimeoutException, InterruptedException {
        long startWaitTime = System.currentTimeMillis();
        int waitCount = 0;
        String unikey;
        while (waitCount < maxWaitCount) {
            waitCount++;
            // Example: with waitTime 60000 and 25000 ms already spent, the next read gets 35000
            // ms. Once elapsed time exceeds waitTime the value is negative and TimeoutException is
            // thrown, while exactly 0 is still passed to waitSms.
            long currWaitTime = waitTime - (System.currentTimeMillis() - startWaitTime);
            if (currWaitTime < 0) {
                throw new TimeoutException();
            } else {
                String sms = waiter.waitSms(currWaitTime);
                logger.d(TAG, "sms:" + sms);
                if (sms.contains("ACT")) {
                    // after "ACT": one separator, 32-char unikey, one separator, 11-char sms id
                    int unikeyStartIndex = sms.indexOf("ACT") + "ACT".length() + 1;
                    // Example: "ACT" at index 0 puts the unikey at 4 to 36 and the sms id at 37 to
                    // 48, so the message needs a length of at least 48.
                    int unikeyEndIndex = unikeyStartIndex + 32;
                    int smsIdStartIndex = unikeyEndIndex + 1;
                    int smsIdEndIndex = smsIdStartIndex + 11;
                    // A message too short to hold both fields is skipped without throwing, but it
                    // still counts toward maxWaitCount.
                    if (smsIdEndIndex > sms.length()) {
                        continue;
                    }
                    String curSmsId = sms.substring(smsIdStartIndex, smsIdEndIndex);
                    unikey = sms.substring(unikeyStartIndex, unikeyEndIndex);
                    if (curSmsId.equals(smsId)) {
                        return unikey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Config of type "smsReceive" with no server method. smsId must equal the 11 characters that
     * follow the unikey in the message.
     */
    public static class Config extends PhoneNumObtainer.Config {
        private final String smsId;
        private final long waitTime;
        private final String followUpUrl;

        Config(String smsId, long waitTime, String followUpUrl) {
            super("smsReceive", null);
            this.smsId = smsId;
            this.waitTime = waitTime;
            this.followUpUrl = followUpUrl;
        }
    }

}
