// Stand-in for the account sign-in service: answers in process, without any network, the requests
// that the account SDK's request classes would send to it.
package com.xiaomi.accountsdk.request;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Each request goes to the handler of its method and URL path; every answer starts with
 * SAFE_PREFIX. The app whitelist is the JSON file that the system property WHITE_LIST_FILE names,
 * read on each request ({"entries":[{"packageName":..,"sids":[..],"signatureHashes":[{"md5":..,
 * "sha1":..}]}]}); an unreadable file fails the request with an IOException.
 */
public class SignInService {
    public static final String SAFE_PREFIX = ")]}'\n";
    public static final String WHITE_LIST_FILE = "signin.whitelist";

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
}
