/*
 * Obtains a SIM slot's phone number by sending an SMS from that slot and then polling a follow-up
 * URL until the reply parses without error. obtainPhoneNum first checks the SEND_SMS permission
 * and roaming. It then has trySendSms send config.text to config.number, waiting up to
 * config.waitTime. After a successful send it makes up to config.times polls through
 * followUpRequest, sleeping config.interval before each one. Every outcome other than a parsed
 * number is mapped to an Error result, and all parameters come from the immutable Config.
 */
package com.xiaomi.phonenum.obtain;

import android.Manifest;
import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.Error;
import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.HttpClient;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeoutException;

public class SmsObtainer extends PhoneNumObtainer {
    private static final String TAG = "SmsObtainer";
    private Logger logger = LoggerManager.getLogger();

    private final Config config;

    public SmsObtainer(@NonNull Config config, ObtainHandler handler) {
        super(config, handler);
        this.config = config;
    }

    @Override
    public PhoneNum obtainPhoneNum(int slotId) throws IOException {
        PhoneNum result;
        // The checks run in order, so a missing permission is reported ahead of roaming, and in
        // neither case is an SMS sent.
        if (!phoneUtil.checkPermission(Manifest.permission.SEND_SMS)) {
            result = Error.NO_SEND_SMS_PERMISSION.result();
        } else if (phoneUtil.isNetworkRoaming(slotId)) {
            result = Error.NETWORK_ROAMING.result();
        } else {
            // Example: with times 3 and interval 2000, there are at most three polls, at about 2
            // s, 4 s and 6 s after the send plus request time, and the first result whose error
            // code is NONE is returned at once.
            if (trySendSms(slotId, config.text)) {
                for (int i = 0; i < config.times; i++) {
                    try {
                        // The sleep comes before each poll, so the first request is never issued
                        // immediately after the SMS is sent.
                        Thread.sleep(config.interval);
                    } catch (InterruptedException e) {
                        // Interruption ends polling at once and is returned as INTERRUPTED rather
                        // than rethrown.
                        return Error.INTERRUPTED.result();
                    }

                    // An IOException here leaves obtainPhoneNum and ends the loop, so only parse
                    // results with an error code cause another attempt.
                    String finalResponse = followUpRequest();
                    result = parsePhoneNumberResult(slotId, finalResponse, true);
                    if (result.errorCode == Error.NONE.code) {
                        return result;
                    }
                }
                // Reached only when every poll parsed to an error.
                result = Error.SMS_OBTAIN_FAILED.result();
            } else {
                result = Error.SEND_SMS_FAILED.result();
            }
        }

        return result;
    }

    /**
     * Builds a fresh client and a plain request to config.followUpUrl on each call. A null
     * response, a non-200 status or a null body becomes an IOException, so the caller gets either
     * a non-null body or an exception.
     */
    private String followUpRequest() throws IOException {
        HttpClient httpClient = httpFactory.createHttpClient();
        Request request = new Request.Builder()
                .url(config.followUpUrl)
                .build();
        Response response = httpClient.excute(request);

        if (response == null || response.code != HttpURLConnection.HTTP_OK || response.body == null) {
            throw new IOException("SmsObtainer" + "followUp response:" + response);
        }
        return response.body;
    }

    /**
     * Returns true only when sendSmsAndWait reports success. Timeout and interruption are logged
     * and turned into false, so obtainPhoneNum reports them as SEND_SMS_FAILED.
     */
    private boolean trySendSms(int slotId, String smsBody) {
        try {
            if (phoneUtil.sendSmsAndWait(slotId, config.number, smsBody, config.waitTime)) {
                return true;
            }
        } catch (TimeoutException e) {
            logger.e(TAG, "sendSmsAndWait Timeout:" + config.waitTime, e);
        } catch (InterruptedException e) {
            logger.e(TAG, "sendSmsAndWait Interrupted", e);
        }
        return false;
    }

    /**
     * Parameters for the send-then-poll flow, registered with the base config under the type "sms"
     * and the given server method.
     */
    public static class Config extends PhoneNumObtainer.Config {
        private final String number;
        private final String text;
        private final long waitTime;
        private final long interval;
        private final int times;
        private final String followUpUrl;

        /**
         * interval is the pause before each poll; waitTime bounds the send wait.
         */
        Config(String serverMethod, long interval, int times, long waitTime,
               @NonNull String number, @NonNull String text,
               @NonNull String followUpUrl) {
            super("sms", serverMethod);
            this.number = number;
            this.text = text;
            this.interval = interval;
            this.times = times;
            this.waitTime = waitTime;
            this.followUpUrl = followUpUrl;
        }
    }
}
