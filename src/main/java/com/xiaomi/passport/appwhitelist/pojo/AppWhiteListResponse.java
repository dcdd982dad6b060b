package com.xiaomi.passport.appwhitelist.pojo;

/**
 * The service's answer to the whitelist request; good when code is 0 and result is "ok".
 */
public class AppWhiteListResponse {
    public int code;
    public String result;
    public AppWhiteList appWhiteList;
}
