package com.xiaomi.phonenum.obtain;

import com.xiaomi.phonenum.http.HttpFactory;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request over the slot's cellular network (to the operator), then hands what it answered
 * to the follow-up URL and returns that reply.
 */
class DataProxy {
    private final HttpFactory httpFactory;

    DataProxy(HttpFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    /**
     * The follow-up is a form POST of the answer's "code" and "body". It must come back as 200
     * with a body, or this throws IOException.
     */
    Response excute(int slotId, Request request, String followUpUrl) throws IOException {
        Response response = httpFactory.createCellularHttpClient(slotId).excute(request);
        Map<String, String> form = new HashMap<>();
        form.put("code", String.valueOf(response.code));
        form.put("body", response.body == null ? "" : response.body);
        Request followUp = new Request.Builder().url(followUpUrl).formBody(form).build();
        Response followUpResponse = httpFactory.createHttpClient().excute(followUp);
        if (followUpResponse == null || followUpResponse.code != HttpURLConnection.HTTP_OK || followUpResponse.body == null) {
            throw new IOException("DataProxy followUp response:" + followUpResponse);
        }
        return followUpResponse;
    }
}
