// Stand-in for the account SDK's client of the sign-in service (XMPassport), working with the
// in-process SignInService.
package com.xiaomi.accountsdk.account;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.PassportRequestException;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.List;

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

    /** Logs in by user id, name, phone or email and password, with a service token for sid. */
    public static AccountInfo loginByPassword(String user, String password, String sid)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        return SignInService.login(user, password, sid);
    }

    /** A service token for sid, given the user's pass token. */
    public static AccountInfo loginByPassToken(String userId, String passToken, String sid)
            throws IOException, AuthenticationFailureException {
        return SignInService.serviceLogin(userId, passToken, sid);
    }

    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(String userId, String serviceToken, String sid,
            List<XiaomiUserCoreInfo.Flag> flags) throws IOException, AuthenticationFailureException {
        return SignInService.userCoreInfo(userId, serviceToken, sid, flags);
    }

    /** Logs in and gives the address of a web page that takes the service token of sid. */
    public static String getStsUrl(String user, String password, String sid)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        return SignInService.stsUrl(user, password, sid);
    }
}
