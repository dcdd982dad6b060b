/*
 * Obtains a slot's phone number by running a configured request through DataProxy with a follow-up
 * URL, then parsing the final response body with the inherited parser. Config fixes the base type
 * to "data" and carries the request and follow-up URL.
 */
package com.xiaomi.phonenum.obtain;

import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;

import java.io.IOException;

public class DataObtainer extends PhoneNumObtainer {

    private static final String TAG = "DataObtainer";
    private Logger logger = LoggerManager.getLogger();
    /**
     * Kept with its subclass type so that request and followUpUrl are reachable.
     */
    private Config config;

    DataObtainer(@NonNull Config config, ObtainHandler obtainHandler) {
        super(config, obtainHandler);
        this.config = config;
    }

    @Override
    public PhoneNum obtainPhoneNum(int slotId) throws IOException {
        // An IOException from the exchange propagates to the caller.
        Response finalResponse = new DataProxy(httpFactory).excute(slotId, config.request, config.followUpUrl);
        return parsePhoneNumberResult(slotId, finalResponse.body);
    }

    public static class Config extends PhoneNumObtainer.Config {

        private final Request request;
        private final String followUpUrl;

        Config(String serverMethod, @NonNull Request request, @NonNull String followUpUrl) {
            super("data",serverMethod);
            this.request = request;
            this.followUpUrl = followUpUrl;
        }
    }
}
