// Stand-in for the account SDK's requests to the sign-in service: they go to the in-process
// SignInService instead of the network.
package com.xiaomi.accountsdk.request;

import java.io.IOException;

public class PassportSimpleRequest {

    public static class GetAsString {
        private final PassportRequestArguments mArgs;

        public GetAsString(PassportRequestArguments args) {
            mArgs = args;
        }

        public SimpleRequest.StringContent execute() throws IOException, PassportRequestException {
            return new SimpleRequest.StringContent(SignInService.request("GET", mArgs));
        }
    }
}
