package com.xiaomi.passport.servicetoken;

/**
 * What MiAccountManager.getServiceToken gives: its result, already fetched.
 */
public class ServiceTokenFuture {
    private final ServiceTokenResult mResult;

    public ServiceTokenFuture(ServiceTokenResult result) {
        mResult = result;
    }

    public ServiceTokenResult get() {
        return mResult;
    }
}
