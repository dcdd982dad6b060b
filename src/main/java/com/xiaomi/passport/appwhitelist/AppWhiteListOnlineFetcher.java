/*
 * Downloads the whitelist with one GET request, strips the response's safe prefix and parses the
 * body into an AppWhiteListResponse with Gson.
 */
package com.xiaomi.passport.appwhitelist;

import com.google.gson.Gson;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.request.PassportRequestArguments;
import com.xiaomi.accountsdk.request.PassportRequestException;
import com.xiaomi.accountsdk.request.PassportSimpleRequest;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.passport.appwhitelist.pojo.AppWhiteListResponse;

import java.io.IOException;

class AppWhiteListOnlineFetcher {
    private static final String URL = "https://account.xiaomi.com/appConf/getWhiteList";

    /**
     * 执行网络获取操作。
     *
     * @return 返回获取的白名单响应内容。
     */
    AppWhiteListResponse fetch() throws FetchException {
        try {
            PassportRequestArguments arg = new PassportRequestArguments();
            arg.setUrl(URL);
            final SimpleRequest.StringContent content = new PassportSimpleRequest.GetAsString(arg).execute();
            final String body = XMPassport.removeSafePrefixAndGetRealBody(content);
            return new Gson().fromJson(body, AppWhiteListResponse.class);
        } catch (PassportRequestException e) {
            // Request and IO failures are both wrapped with the original as cause, which
            // AppWhiteListManager inspects to tell IO errors from the rest.
            throw new FetchException(e);
        } catch (IOException e) {
            throw new FetchException(e);
        }
    }

    static class FetchException extends Exception {
        public FetchException(Exception cause) {
            super(cause);
        }
    }
}
