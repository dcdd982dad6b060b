// Stand-in for the account SDK's plain HTTP request helper: holds the body of an answer.
package com.xiaomi.accountsdk.request;

public class SimpleRequest {

    public static class StringContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
