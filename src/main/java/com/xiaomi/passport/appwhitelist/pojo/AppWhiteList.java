/*
 * The list of whitelisted package entries carried in AppWhiteListResponse.
 */
package com.xiaomi.passport.appwhitelist.pojo;

public class AppWhiteList {
    public AppWhiteListEntry[] entries;
}
