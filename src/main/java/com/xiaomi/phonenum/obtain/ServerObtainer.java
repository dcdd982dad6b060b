/*
 * Obtainer for "server" entries: it sends a request to the follow-up URL from its config using a
 * new client. A 200 reply with a body goes to the shared parser; any other reply throws
 * IOException, which ObtainHandler logs before moving on.
 */
package com.xiaomi.phonenum.obtain;

import android.support.annotation.NonNull;

import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.http.HttpClient;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ServerObtainer handles method type of "server" in {@link ObtainStrategy}
 */

public class ServerObtainer extends PhoneNumObtainer {
    private Config config;
    private Logger logger = LoggerManager.getLogger();

    ServerObtainer(@NonNull Config config, ObtainHandler handler) {
        super(config, handler);
        this.config = config;
    }

    @Override
    public PhoneNum obtainPhoneNum(final int slotId) throws IOException {
        HttpClient httpClient = httpFactory.createHttpClient();
        // The request carries only the URL, with no headers or body.
        Request request = new Request.Builder().url(config.followUpUrl).build();
        Response response = httpClient.excute(request);

        if (response != null && response.code == HttpURLConnection.HTTP_OK && response.body != null) {
            return parsePhoneNumberResult(slotId, response.body);
        }
        throw new IOException("ServerObtainer response:" + response);
    }

    public static class Config extends PhoneNumObtainer.Config {
        private final String followUpUrl;

        /**
         * The client method is always "server"; serverMethod and followup come from the strategy
         * entry.
         */
        Config(String serverMethod, @NonNull String followUpUrl) {
            super("server", serverMethod);
            this.followUpUrl = followUpUrl;
        }
    }
}
