// Stand-in for the account SDK's client of the sign-in service (XMPassport), working with the
// in-process SignInService: logins (password, pass token, phone ticket), SMS codes, phone queries,
// registrations, captchas and the app configuration.
package com.xiaomi.accountsdk.account;

import android.graphics.Bitmap;
import android.util.Pair;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.PhoneTokenRegisterParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.PassportRequestException;
import com.xiaomi.accountsdk.request.SignInService;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.List;

public class XMPassport {

    /** Addresses of the service's pages, answered in process. */
    public static class URLs {
        public static final String BASE = "http://127.0.0.1/pass";
        public static final String URL_REG_GET_CAPTCHA_CODE = BASE + "/getCode?icodeType=register";
        public static final String URL_LOGIN_GET_CAPTCHA_CODE = BASE + "/getCode?icodeType=login";
        public static final String URL_FORGET_PASSWORD = BASE + "/forgetPassword";
    }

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

    /**
     * Logs in by user id, name, phone or email and password, with a service token for sid, and with
     * the captcha when the service asked for one.
     */
    public static AccountInfo loginByPassword(String user, String password, String captchaCode, String ick,
            String sid) throws IOException, InvalidUserNameException, InvalidCredentialException, NeedCaptchaException,
            AuthenticationFailureException {
        return SignInService.login(user, password, captchaCode, ick, sid);
    }

    /** Sends an SMS code for a registration. */
    public static void sendPhoneRegTicket(SendPhoneTicketParams params) throws IOException, AccessDeniedException,
            AuthenticationFailureException, InvalidResponseException, NeedCaptchaException,
            SendVerifyCodeExceedLimitException {
        SignInService.sendTicket(params, true);
    }

    /** Sends an SMS code for a login. */
    public static void sendPhoneLoginTicket(SendPhoneTicketParams params) throws IOException, NeedCaptchaException,
            SendVerifyCodeExceedLimitException {
        SignInService.sendTicket(params, false);
    }

    /** What the service knows of a proven phone, with a ticket token for its login or registration. */
    public static RegisterUserInfo queryPhoneUserInfo(QueryPhoneInfoParams params) throws IOException,
            InvalidUserNameException, InvalidCredentialException, AccessDeniedException {
        return SignInService.queryPhone(params);
    }

    public static AccountInfo loginByPhoneTicket(PhoneTicketLoginParams params, String sid) throws IOException,
            InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        return SignInService.loginByTicket(params.phone, params.ticketToken, sid);
    }

    /** Registers the phone's user; a null password registers one without a password. */
    public static AccountInfo regByPhone(PhoneTokenRegisterParams params, String password, String sid)
            throws IOException, InvalidCredentialException, AccessDeniedException, AuthenticationFailureException {
        return SignInService.registerPhone(params.phone, params.ticketToken, password, sid);
    }

    public static AccountInfo regByEmail(String email, String password, String sid) throws IOException,
            InvalidUserNameException, AccessDeniedException, AuthenticationFailureException {
        return SignInService.registerEmail(email, password, sid);
    }

    /** The captcha image at the URL, with its ick. */
    public static Pair<Bitmap, String> getCaptchaImage(String url) throws IOException {
        return SignInService.captcha(url);
    }

    /** The app configuration, a JSON object by configure id. */
    public static String getAppConfigure() throws IOException {
        return SignInService.appConfigure();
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
