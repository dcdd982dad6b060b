package com.xiaomi.accountsdk.account.data;

/**
 * The parts of a user's profile that were asked for by their flags.
 */
public class XiaomiUserCoreInfo {
    public enum Flag {
        /** User name and avatar. */
        BASE_INFO
    }

    public final String userName;
    public final String avatarAddress;

    public XiaomiUserCoreInfo(String userName, String avatarAddress) {
        this.userName = userName;
        this.avatarAddress = avatarAddress;
    }
}
