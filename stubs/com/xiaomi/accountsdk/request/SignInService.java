// Stand-in for the account sign-in service: answers in process, without any network, the requests
// that the account SDK's request classes would send to it.
package com.xiaomi.accountsdk.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.SendVerifyCodeExceedLimitException;
import com.xiaomi.simactivate.service.SimActivateService;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import numberserver.PhoneNumServer;

/**
 * The one request it answers is the app whitelist, GET /appConf/getWhiteList; other methods and
 * URL paths get a 404, and every answer starts with SAFE_PREFIX. The app whitelist is the JSON file
 * that the system property WHITE_LIST_FILE names, read on each request ({"entries":[{"packageName":..,"sids":[..],"signatureHashes":[{"md5":..,
 * "sha1":..}]}]}); an unreadable file fails the request with an IOException.
 * <p>
 * Its users are the JSON array in the file that the system property USERS_FILE names
 * ([{"userId":..,"userName":..,"phone":..,"email":..,"password":..,"avatarAddress":..,
 * "recycled":..}]; "recycled": true marks a phone that may have passed to a new owner), read
 * again (and all else it holds forgotten) whenever the property names another file. A login
 * gives a fresh pass token; a pass token gives a fresh service token per sid; a user's cUserId is
 * derived from the user id. Phone numbers without "+" are taken as Chinese (+86).
 * <p>
 * SMS codes: each send to a phone makes a new 6-digit code, logged and, when the phone is the
 * number of the device given to setDevice, delivered to it as an SMS a second later. After
 * SEND_LIMIT sends a phone gets no more; from the second registration send on, each send needs a
 * captcha, and so does a password login of a name after CAPTCHA_AFTER_FAILURES failed ones. A
 * captcha (image and ick, its code logged) is good for one check. A phone is proven by its SMS
 * code, by the vKey2 of its activated SIM, or by the phone-number service's token; the proof gives
 * a ticket token for one login or registration. Numbers of virtual operators (+86 162, 165, 167,
 * 170, 171) may not register. The app configuration is the JSON file that the system property
 * APP_CONFIG_FILE names ({} when none).
 */
public class SignInService {
    public static final String SAFE_PREFIX = ")]}'\n";
    public static final String WHITE_LIST_FILE = "signin.whitelist";
    public static final String USERS_FILE = "signin.users";
    public static final String APP_CONFIG_FILE = "signin.appconfig";
    public static final int SEND_LIMIT = 5;
    public static final int CAPTCHA_AFTER_FAILURES = 2;
    private static final String TAG = "SignInService";

    /** A user as the users file gives it. */
    public static class User {
        public String userId;
        public String userName;
        public String phone;
        public String email;
        public String password;
        public String avatarAddress;
        public boolean recycled;
    }

    private static String sUsersFile;
    private static List<User> sUsers;
    /** Pass token to user id. */
    private static final Map<String, String> sPassTokens = new HashMap<>();
    /** Service token to "user id/sid". */
    private static final Map<String, String> sServiceTokens = new HashMap<>();
    /** By phone: codes sent, and the latest code. */
    private static final Map<String, Integer> sSends = new HashMap<>();
    private static final Map<String, String> sCodes = new HashMap<>();
    /** Ticket token to phone. */
    private static final Map<String, String> sTickets = new HashMap<>();
    /** Captcha ick to code. */
    private static final Map<String, String> sCaptchas = new HashMap<>();
    /** Failed password logins by name. */
    private static final Map<String, Integer> sLoginFailures = new HashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();
    private static Context sDevice;
    private static String sDeviceNumber;

    static String request(String method, PassportRequestArguments args) throws IOException, PassportRequestException {
        if (!"GET /appConf/getWhiteList".equals(method + " " + URI.create(args.getUrl()).getPath())) {
            throw new PassportRequestException("404 " + args.getUrl());
        }
        String list = new String(Files.readAllBytes(Paths.get(System.getProperty(WHITE_LIST_FILE, ""))),
                StandardCharsets.UTF_8);
        return SAFE_PREFIX + "{\"code\":0,\"result\":\"ok\",\"appWhiteList\":" + list + "}";
    }

    /** The users, read again when USERS_FILE names another file. */
    private static List<User> users() throws IOException {
        String file = System.getProperty(USERS_FILE, "");
        if (!file.equals(sUsersFile)) {
            sUsers = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), User[].class)));
            sUsersFile = file;
            for (Map<?, ?> state : Arrays.asList(sPassTokens, sServiceTokens, sSends, sCodes, sTickets, sCaptchas,
                    sLoginFailures)) {
                state.clear();
            }
        }
        return sUsers;
    }

    /** The user whose id, name, phone or email this is, or null. */
    private static User findUser(String name) throws IOException {
        for (User user : users()) {
            if (Arrays.asList(user.userId, user.userName, user.email).contains(name)
                    || user.phone != null && normalize(user.phone).equals(normalize(name))) {
                return user;
            }
        }
        return null;
    }

    /** Logs a user in by password: a new pass token, and a service token for sid. */
    public static synchronized AccountInfo login(String name, String password, String sid)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        User user = findUser(name);
        if (user == null) {
            throw new InvalidUserNameException("no user " + name);
        }
        if (user.password == null || !user.password.equals(password)) {
            throw new InvalidCredentialException("wrong password for " + name);
        }
        return newPassToken(user, sid);
    }

    /** A password login that, after failed ones of the name, needs a captcha. */
    public static synchronized AccountInfo login(String name, String password, String captchaCode, String ick,
            String sid) throws IOException, InvalidUserNameException, InvalidCredentialException, NeedCaptchaException,
            AuthenticationFailureException {
        users();
        Integer failures = sLoginFailures.get(name);
        if (failures != null && failures >= CAPTCHA_AFTER_FAILURES && !checkCaptcha(captchaCode, ick)) {
            throw new NeedCaptchaException(XMPassport.URLs.URL_LOGIN_GET_CAPTCHA_CODE);
        }
        try {
            AccountInfo info = login(name, password, sid);
            sLoginFailures.remove(name);
            return info;
        } catch (InvalidUserNameException | InvalidCredentialException e) {
            sLoginFailures.put(name, failures == null ? 1 : failures + 1);
            throw e;
        }
    }

    private static AccountInfo newPassToken(User user, String sid) throws IOException, AuthenticationFailureException {
        String passToken = newToken();
        sPassTokens.put(passToken, user.userId);
        return serviceLogin(user.userId, passToken, sid);
    }

    /** The device that gets the SMS codes sent to its number. */
    public static void setDevice(Context device, String number) {
        sDevice = device;
        sDeviceNumber = normalize(number);
    }

    /** Sends a new SMS code to the phone. */
    public static synchronized void sendTicket(SendPhoneTicketParams params, boolean register)
            throws IOException, NeedCaptchaException, SendVerifyCodeExceedLimitException {
        users();
        final String phone = normalize(params.phone);
        Integer sent = sSends.get(phone);
        sent = sent == null ? 0 : sent;
        if (sent >= SEND_LIMIT) {
            throw new SendVerifyCodeExceedLimitException(phone + " was sent " + sent + " codes");
        }
        if (register && sent > 0 && !checkCaptcha(params.captchaCode, params.captchaIck)) {
            throw new NeedCaptchaException(XMPassport.URLs.URL_REG_GET_CAPTCHA_CODE);
        }
        sSends.put(phone, sent + 1);
        String code = String.format(Locale.ROOT, "%06d", sRandom.nextInt(1000000));
        sCodes.put(phone, code);
        final String text = "Your verification code is " + code + ".";
        Log.i(TAG, "SMS to " + phone + ": " + text);
        if (phone.equals(sDeviceNumber)) {
            final Context device = sDevice;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhoneNumServer.deliverSms(device, "10690001", text);
                }
            }, 1000);
        }
    }

    /** What the service knows of a proven phone, with a ticket token for it. */
    public static synchronized RegisterUserInfo queryPhone(QueryPhoneInfoParams params)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AccessDeniedException {
        String phone = normalize(params.phone);
        if (!phone.matches("\\+\\d{6,15}")) {
            throw new InvalidUserNameException("not a phone number: " + params.phone);
        }
        String ticketToken = newToken();
        if (params.ticket != null) {
            if (!params.ticket.equals(sCodes.get(phone))) {
                throw new InvalidCredentialException("wrong SMS code for " + phone);
            }
            sCodes.remove(phone);
        } else if (params.vKey2 != null) {
            if (!SimActivateService.vKey2(params.hashedSimId, params.vKey2Nonce).equals(params.vKey2)) {
                throw new InvalidCredentialException("vKey2 does not match the SIM");
            }
        } else if (params.activatorToken != null) {
            // the phone-number service's token serves as the ticket
            ticketToken = params.activatorToken;
        } else {
            throw new InvalidCredentialException("no proof of " + phone);
        }
        User user = findUser(phone);
        if (user == null && isRestricted(phone)) {
            throw new AccessDeniedException();
        }
        sTickets.put(ticketToken, phone);
        if (user == null) {
            return new RegisterUserInfo(RegisterUserInfo.STATUS_NOT_REGISTERED, phone, ticketToken, null, null, null);
        }
        String id = user.userId;
        return new RegisterUserInfo(user.recycled ? RegisterUserInfo.STATUS_USED_POSSIBLY_RECYCLED
                : RegisterUserInfo.STATUS_REGISTERED_NOT_RECYCLED, phone, ticketToken, user.userName,
                id.length() > 4 ? id.substring(0, 2) + "****" + id.substring(id.length() - 2) : id,
                user.avatarAddress);
    }

    /** Logs in the user of a phone with a ticket token for it. */
    public static synchronized AccountInfo loginByTicket(String phone, String ticketToken, String sid)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        User user = findUser(useTicket(phone, ticketToken));
        if (user == null) {
            throw new InvalidUserNameException("no user with phone " + phone);
        }
        return newPassToken(user, sid);
    }

    /**
     * Registers a user for a phone with a ticket token for it, with or without a password; the
     * phone leaves an old user only if that one is marked recycled.
     */
    public static synchronized AccountInfo registerPhone(String phone, String ticketToken, String password,
            String sid) throws IOException, InvalidCredentialException, AccessDeniedException,
            AuthenticationFailureException {
        phone = useTicket(phone, ticketToken);
        User old = findUser(phone);
        if (old != null && !old.recycled || isRestricted(phone)) {
            throw new AccessDeniedException();
        }
        if (old != null) {
            old.phone = null;
        }
        return newPassToken(addUser(phone, null, password), sid);
    }

    public static synchronized AccountInfo registerEmail(String email, String password, String sid)
            throws IOException, InvalidUserNameException, AccessDeniedException, AuthenticationFailureException {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new InvalidUserNameException("not an email address: " + email);
        }
        if (findUser(email) != null) {
            throw new AccessDeniedException();
        }
        return newPassToken(addUser(null, email, password), sid);
    }

    /** A captcha image with its ick; the code is logged. */
    public static synchronized Pair<Bitmap, String> captcha(String url) throws IOException {
        if (!url.startsWith(XMPassport.URLs.BASE)) {
            throw new IOException("no captcha at " + url);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(sRandom.nextInt(32)));
        }
        String ick = newToken();
        sCaptchas.put(ick, code.toString());
        Log.i(TAG, "captcha " + ick + ": " + code);
        Bitmap image = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setTextSize(28);
        new Canvas(image).drawText(code.toString(), 10, 30, paint);
        return Pair.create(image, ick);
    }

    public static String appConfigure() throws IOException {
        String file = System.getProperty(APP_CONFIG_FILE);
        return file == null ? "{}" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static boolean checkCaptcha(String code, String ick) {
        return code != null && code.equalsIgnoreCase(sCaptchas.remove(ick));
    }

    /** The phone of a ticket token given for it, which is then used up. */
    private static String useTicket(String phone, String ticketToken) throws InvalidCredentialException {
        phone = normalize(phone);
        if (!phone.equals(sTickets.get(ticketToken))) {
            throw new InvalidCredentialException("ticket not valid for " + phone);
        }
        sTickets.remove(ticketToken);
        return phone;
    }

    private static User addUser(String phone, String email, String password) throws IOException {
        long id = 10000;
        for (User user : users()) {
            id = Math.max(id, Long.parseLong(user.userId));
        }
        User user = new User();
        user.userId = String.valueOf(id + 1);
        user.phone = phone;
        user.email = email;
        user.password = password;
        users().add(user);
        Log.i(TAG, "registered user " + user.userId);
        return user;
    }

    private static boolean isRestricted(String phone) {
        return phone.matches("\\+86(16[257]|17[01])\\d{8}");
    }

    /** The number in international form; without "+" it is taken as Chinese. */
    private static String normalize(String phone) {
        phone = String.valueOf(phone).replaceAll("[\\s-]", "");
        return phone.startsWith("+") ? phone : "+86" + phone;
    }

    /** Gives the holder of a user's pass token a new service token for sid. */
    public static synchronized AccountInfo serviceLogin(String userId, String passToken, String sid)
            throws IOException, AuthenticationFailureException {
        if (!userId.equals(sPassTokens.get(passToken))) {
            throw new AuthenticationFailureException("pass token not valid for " + userId);
        }
        String serviceToken = newToken();
        sServiceTokens.put(serviceToken, userId + "/" + sid);
        return new AccountInfo(userId, passToken, serviceToken,
                UUID.nameUUIDFromBytes(("cUserId/" + userId).getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** The parts of the user's profile that the flags ask for, to the holder of its service token for sid. */
    public static synchronized XiaomiUserCoreInfo userCoreInfo(String userId, String serviceToken, String sid,
            List<XiaomiUserCoreInfo.Flag> flags) throws IOException, AuthenticationFailureException {
        User user = findUser(userId);
        if (!(userId + "/" + sid).equals(sServiceTokens.get(serviceToken))) {
            throw new AuthenticationFailureException("service token not valid for " + userId + " and " + sid);
        }
        return flags.contains(XiaomiUserCoreInfo.Flag.BASE_INFO)
                ? new XiaomiUserCoreInfo(user.userName, user.avatarAddress) : new XiaomiUserCoreInfo(null, null);
    }

    /** Logs a user in and gives the address of a web page that takes the new service token of sid. */
    public static synchronized String stsUrl(String name, String password, String sid)
            throws IOException, InvalidUserNameException, InvalidCredentialException, AuthenticationFailureException {
        AccountInfo info = login(name, password, sid);
        return "http://127.0.0.1/sts?sid=" + sid + "&userId=" + info.userId + "&serviceToken=" + info.serviceToken;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
