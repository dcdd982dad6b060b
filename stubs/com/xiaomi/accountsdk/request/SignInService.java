// Stand-in for the account sign-in service: answers in process, without any network, the requests
// that the account SDK's request classes would send to it.
package com.xiaomi.accountsdk.request;

import com.google.gson.Gson;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes to the handler of its method and URL path; every answer starts with
 * SAFE_PREFIX. The app whitelist is the JSON file that the system property WHITE_LIST_FILE names,
 * read on each request ({"entries":[{"packageName":..,"sids":[..],"signatureHashes":[{"md5":..,
 * "sha1":..}]}]}); an unreadable file fails the request with an IOException.
 * <p>
 * Its users are the JSON array in the file that the system property USERS_FILE names
 * ([{"userId":..,"userName":..,"phone":..,"email":..,"password":..,"avatarAddress":..}]), read
 * again (and the tokens given so far forgotten) whenever the property names another file. A login
 * gives a fresh pass token; a pass token gives a fresh service token per sid; a user's cUserId is
 * derived from the user id.
 */
public class SignInService {
    public static final String SAFE_PREFIX = ")]}'\n";
    public static final String WHITE_LIST_FILE = "signin.whitelist";
    public static final String USERS_FILE = "signin.users";

    /** A user as the users file gives it. */
    public static class User {
        public String userId;
        public String userName;
        public String phone;
        public String email;
        public String password;
        public String avatarAddress;
    }

    private static String sUsersFile;
    private static List<User> sUsers;
    /** Pass token to user id. */
    private static final Map<String, String> sPassTokens = new HashMap<>();
    /** Service token to "user id/sid". */
    private static final Map<String, String> sServiceTokens = new HashMap<>();

    interface Handler {
        String handle(PassportRequestArguments args) throws IOException;
    }

    private static final Map<String, Handler> sHandlers = new HashMap<>();

    static {
        sHandlers.put("GET /appConf/getWhiteList", new Handler() {
            @Override
            public String handle(PassportRequestArguments args) throws IOException {
                String list = new String(Files.readAllBytes(Paths.get(System.getProperty(WHITE_LIST_FILE, ""))),
                        StandardCharsets.UTF_8);
                return "{\"code\":0,\"result\":\"ok\",\"appWhiteList\":" + list + "}";
            }
        });
    }

    static String request(String method, PassportRequestArguments args) throws IOException, PassportRequestException {
        Handler handler = sHandlers.get(method + " " + URI.create(args.getUrl()).getPath());
        if (handler == null) {
            throw new PassportRequestException("404 " + args.getUrl());
        }
        return SAFE_PREFIX + handler.handle(args);
    }

    /** The users, read again when USERS_FILE names another file. */
    private static List<User> users() throws IOException {
        String file = System.getProperty(USERS_FILE, "");
        if (!file.equals(sUsersFile)) {
            sUsers = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), User[].class)));
            sUsersFile = file;
            sPassTokens.clear();
            sServiceTokens.clear();
        }
        return sUsers;
    }

    /** The user whose id, name, phone or email this is, or null. */
    private static User findUser(String name) throws IOException {
        for (User user : users()) {
            if (Arrays.asList(user.userId, user.userName, user.phone, user.email).contains(name)) {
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
        if (!user.password.equals(password)) {
            throw new InvalidCredentialException("wrong password for " + name);
        }
        String passToken = newToken();
        sPassTokens.put(passToken, user.userId);
        return serviceLogin(user.userId, passToken, sid);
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
