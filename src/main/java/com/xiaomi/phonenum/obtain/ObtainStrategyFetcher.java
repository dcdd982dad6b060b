/*
 * Builds and sends the strategy request. It collects SIM, network and device identifiers for the
 * slot, the appId, the needVerify flag, a random traceId and a fixed version code as query pairs.
 * When a signer is available it signs the joined query and adds the signature. It then sends the
 * pairs to OBTAIN_STRATEGY_URL with a User-Agent naming the OS, device and app package. Only an
 * HTTP 200 reply with a body is returned; anything else throws IOException.
 */
package com.xiaomi.phonenum.obtain;

import android.os.Build;
import android.util.Base64;

import com.xiaomi.phonenum.Constant;
import com.xiaomi.phonenum.bean.Sim;
import com.xiaomi.phonenum.http.HttpClient;
import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.http.Response;
import com.xiaomi.phonenum.utils.FidSignUtil;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;
import com.xiaomi.phonenum.utils.MapUtil;
import com.xiaomi.phonenum.utils.PhoneUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ObtainStrategyFetcher请求网络获取号码获取策略
 */

class ObtainStrategyFetcher {
    private static final String TAG = "ObtainStrategy";
    private Logger logger = LoggerManager.getLogger();

    String fetch(int slotId, boolean needVerify, ObtainHandler handler)
            throws IOException {

        Map<String, String> queryPairs = new HashMap<>();
        // The first 15 hex characters of a random UUID with dashes removed; it is logged at info
        // level.
        String traceId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 15);
        PhoneUtil phoneUtil = handler.phoneUtil;

        // With no Sim, the four SIM pairs are left out.
        Sim sim = phoneUtil.getSim(slotId);
        if (sim != null) {
            putToMap(queryPairs, "iccid", sim.iccid);
            putToMap(queryPairs, "imsi", sim.imsi);
            putToMap(queryPairs, "simMccmnc", sim.mccmnc);
            putToMap(queryPairs, "line1Number", sim.line1Number);
        }
        // putToMap drops null values, so missing identifiers simply leave their keys out of the
        // query.
        putToMap(queryPairs, "networkMccmnc", phoneUtil.getNetworkMccMnc(slotId));
        putToMap(queryPairs, "appId", handler.appId);
        putToMap(queryPairs, "needVerify", needVerify ? "1" : "0");
        putToMap(queryPairs, "imei", phoneUtil.getImei());
        putToMap(queryPairs, "phoneType", "" + phoneUtil.getPhoneType(slotId));
        putToMap(queryPairs, "traceId", traceId);
        putToMap(queryPairs, "versionCode", "2");

        // The signature covers the query as joined before fidSign is added; it is then added as
        // URL-safe Base64 with no line wraps. A signing failure is logged and the request goes out
        // unsigned.
        try {
            FidSignUtil.IFidSigner fidSigner = FidSignUtil.getFidSigner();
            if (fidSigner != null && fidSigner.canSign()) {
                String qString = MapUtil.joinToQuery(queryPairs);
                byte[] sign = fidSigner.sign(qString.getBytes("utf-8"));
                String base64 = Base64.encodeToString(sign, Base64.NO_WRAP | Base64.URL_SAFE);

                putToMap(queryPairs, "fidSign", base64);
            }
        } catch (FidSignUtil.FidSignException e) {
            logger.e(TAG, "FidSign failed", e);
        }

        String params = MapUtil.joinToQuery(queryPairs);

        logger.d(TAG, "params:" + params);
        logger.i(TAG, "**traceId**:" + traceId);

        Map<String, String> headers = new HashMap<>();
        StringBuilder userAgent = new StringBuilder();
        // Gives, for example, "Android/<release> SDK_INT/<level> BRAND/... PRODUCT/... MODEL/...
        // INCREMENTAL/... APP/<package>".
        userAgent.append("Android/").append(Build.VERSION.RELEASE).append(" ")
                .append("SDK_INT/").append(Build.VERSION.SDK_INT).append(" ")
                .append("BRAND/").append(Build.BRAND).append(" ")
                .append("PRODUCT/").append(Build.PRODUCT).append(" ")
                .append("MODEL/").append(Build.MODEL).append(" ")
                .append("INCREMENTAL/").append(Build.VERSION.INCREMENTAL).append(" ")
                .append("APP/").append(handler.context.getPackageName());
        headers.put("User-Agent", userAgent.toString());
        logger.d(TAG, "User-Agent:" + userAgent.toString());


        Request request = new Request.Builder()
                .url(Constant.OBTAIN_STRATEGY_URL)
                .appendQuery(params)
                .headers(headers)
                .build();

        HttpClient httpClient = handler.httpFactory.createHttpClient();
        Response response = httpClient.excute(request);

        // A null response, a non-200 code or a null body all become IOException, which reaches the
        // caller of obtainPhoneNumber.
        if (response != null && response.code == HttpURLConnection.HTTP_OK && response.body != null) {
            return response.body;
        } else {
            throw new IOException("fetch ObtainStrategy response:" + response);
        }
    }

    /**
     * Pairs with a null key or value are skipped.
     */
    private static void putToMap(Map<String, String> queryPairs, String key, String value) {
        if (key != null && value != null) {
            queryPairs.put(key, value);
        }
    }

}
