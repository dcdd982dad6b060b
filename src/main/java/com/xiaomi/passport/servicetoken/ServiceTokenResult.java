package com.xiaomi.passport.servicetoken;

/**
 * The service token of a sid for the account, with its cUserId; without a token, why not.
 */
public class ServiceTokenResult {
    public final String sid;
    public final String serviceToken;
    public final String cUserId;
    public final String errorMessage;

    public ServiceTokenResult(String sid, String serviceToken, String cUserId, String errorMessage) {
        this.sid = sid;
        this.serviceToken = serviceToken;
        this.cUserId = cUserId;
        this.errorMessage = errorMessage;
    }

    /**
     * Describes the result. Flag bit 1 shows the service token and bit 2 the cUserId; unshown
     * ones are masked.
     */
    public String toString(int flags) {
        return "ServiceTokenResult{sid=" + sid
                + ", serviceToken=" + ((flags & 1) != 0 ? serviceToken : mask(serviceToken))
                + ", cUserId=" + ((flags & 2) != 0 ? cUserId : mask(cUserId))
                + (errorMessage == null ? "" : ", error=" + errorMessage) + "}";
    }

    private static String mask(String value) {
        return value == null ? null : "***";
    }
}
