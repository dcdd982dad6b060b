/*
 * Holds a parsed strategy reply: the ordered "methods" array, an optional inNetTimeMethod object
 * and timing values with defaults. iterator() walks the array lazily, and each step turns one
 * entry into an obtainer through the given factory, with the handler passed on. An entry that
 * cannot be built yields null, which ObtainHandler skips.
 */
package com.xiaomi.phonenum.obtain;

import com.xiaomi.phonenum.http.Request;
import com.xiaomi.phonenum.utils.Logger;
import com.xiaomi.phonenum.utils.LoggerManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObtainStrategy is a group of client obtain and server method config
 * 获取策略，即获取手机号码的客户端方法和服务器协作方法，二者一一对应
 * Server-supplied obtain plan: an ordered "methods" array plus timing values, all in
 * milliseconds.
 */

class ObtainStrategy {
    /**
     * Null when the reply has no such object.
     */
    final JSONObject inNetTimeMethod;
    final long waitServiceTime;
    long verifyExpireTime;
    long waitCellularTimeoutMs;
    long connectTimeoutMs;
    private JSONArray methods;
    private Logger logger = LoggerManager.getLogger();
    private ObtainHandler obtainHandler;

    ObtainStrategy(JSONObject resultJson, ObtainHandler handler) throws JSONException {
        this.obtainHandler = handler;
        methods = resultJson.getJSONArray("methods");
        inNetTimeMethod = resultJson.optJSONObject("inNetTimeMethod");
        // Defaults: 5000 ms for service and cellular waits, 10000 ms to connect, and 86400000 ms
        // (one day) for the verify expiry.
        waitServiceTime = resultJson.optLong("waitService", 5 * 1000);
        verifyExpireTime = resultJson.optLong("verifyExpireTime", 24 * 60 * 60 * 1000);
        waitCellularTimeoutMs = resultJson.optLong("waitCellular", 5 * 1000);
        connectTimeoutMs = resultJson.optLong("connectTimeout", 10 * 1000);
    }

    /**
     * The returned object is its own Iterator, so it works for a single pass; a second for-each
     * over the same object resumes where the first stopped, and calling iterator() again gives a
     * fresh pass.
     */
    Iterable<PhoneNumObtainer> iterator(final ObtainerFactory obtainerFactory) {

        return new ObtainerIterator() {
            private volatile int index = 0;

            @Override
            public boolean hasNext() {
                try {
                    // getJSONObject throws past the end or on a non-object entry, so iteration
                    // stops at the first such entry.
                    return methods.getJSONObject(index) != null;
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            public PhoneNumObtainer next() {
                PhoneNumObtainer phoneNumObtainer = null;
                try {
                    // A missing "clientMethod" throws here and leaves the result null.
                    JSONObject methodJson = methods.getJSONObject(index);
                    String clientMethod = methodJson.getString("clientMethod");

                    // Unknown clientMethod values fall through and return null.
                    if ("sms".equals(clientMethod)) {
                        phoneNumObtainer = obtainerFactory.createSmsObtainer(getSmsConfig(methodJson), obtainHandler);
                    } else if ("data".equals(clientMethod)) {
                        phoneNumObtainer = obtainerFactory.createDataObtainer(getDataConfig(methodJson), obtainHandler);
                    } else if ("server".equals(clientMethod)) {
                        phoneNumObtainer = obtainerFactory.createServerObtainer(getServerConfig(methodJson), obtainHandler);
                    }
                } catch (JSONException e) {
                    //do nothing
                } finally {
                    // Advanced in finally, so an entry that fails to parse yields null once
                    // instead of being read again forever.
                    index++;
                }
                return phoneNumObtainer;
            }

            // Does nothing; entries cannot be removed.
            @Override
            public void remove() {
            }
        };
    }


    /**
     * All seven fields are required; a missing one throws and makes next() return null.
     */
    private SmsObtainer.Config getSmsConfig(JSONObject methodJson) throws JSONException {
        String serverMethod = methodJson.getString("serverMethod");
        String shortNumber = methodJson.getString("number");
        String body = methodJson.getString("text");
        long interval = methodJson.getLong("interval");
        int times = methodJson.getInt("times");
        long waitTime = methodJson.getLong("waitTime");
        String followup = methodJson.getString("followup");
        return new SmsObtainer.Config(serverMethod, interval, times, waitTime, shortNumber, body, followup);
    }

    private DataObtainer.Config getDataConfig(JSONObject methodJson) throws JSONException {
        String serverMethod = methodJson.getString("serverMethod");
        String followup = methodJson.getString("followup");
        JSONObject requestJson = methodJson.getJSONObject("request");
        // Request parsing uses the handler's rules, so followRedirects and the optional maps are
        // read the same way as in ObtainHandler.
        Request request = obtainHandler.parseRequestJson(requestJson);
        return new DataObtainer.Config(serverMethod, request, followup);
    }

    private ServerObtainer.Config getServerConfig(JSONObject methodJson) throws JSONException {
        String serverMethod = methodJson.getString("serverMethod");
        String followup = methodJson.getString("followup");
        return new ServerObtainer.Config(serverMethod, followup);
    }

    /**
     * Being both Iterable and Iterator lets the anonymous iterator go straight into a for-each.
     */
    private abstract class ObtainerIterator implements Iterator<PhoneNumObtainer>, Iterable<PhoneNumObtainer> {
        @Override
        public Iterator<PhoneNumObtainer> iterator() {
            return this;
        }

        @Override
        public abstract boolean hasNext();

        @Override
        public abstract PhoneNumObtainer next();

        @Override
        public abstract void remove();
    }
}
