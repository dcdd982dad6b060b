// Stand-in for the account SDK's client of the sign-in service (XMPassport), working with the
// in-process SignInService.
package com.xiaomi.accountsdk.account;

import com.xiaomi.accountsdk.request.PassportRequestException;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.accountsdk.request.SimpleRequest;

public class XMPassport {

    /**
     * Returns the body after the service's safe prefix; a body without it is not the service's.
     */
    public static String removeSafePrefixAndGetRealBody(SimpleRequest.StringContent content)
            throws PassportRequestException {
        String body = content.getBody();
        if (body == null || !body.startsWith(SignInService.SAFE_PREFIX)) {
            throw new PassportRequestException("answer without the safe prefix");
        }
        return body.substring(SignInService.SAFE_PREFIX.length());
    }
}
