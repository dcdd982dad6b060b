// Stand-in for the account SDK's request arguments: what a request to the sign-in service carries.
package com.xiaomi.accountsdk.request;

public class PassportRequestArguments {
    private String mUrl;

    public void setUrl(String url) {
        mUrl = url;
    }

    String getUrl() {
        return mUrl;
    }
}
