// Stand-in for the phone-number server behind Constant.OBTAIN_STRATEGY_URL, with the operator
// gateway it works with: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that a run
// or test starts with its subscriber table (IMSI to number). It answers from the request and the
// table; a verification SMS it sends reaches the given device as an SMS broadcast.
package numberserver;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneNumServer {
    /** The setting that Constant.OBTAIN_STRATEGY_URL reads. */
    public static final String URL_PROPERTY = "phonenum.strategy.url";
    /** Every strategy query as received, in order. */
    public final List<Map<String, String>> queries = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> mSubscribers;
    private final Context mDevice;
    private final Map<String, Map<String, String>> mSessions = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private String mBase;

    public PhoneNumServer(Map<String, String> subscribers, Context device) {
        mSubscribers = subscribers;
        mDevice = device;
    }

    /**
     * Listens on the port the setting names, or on a free one that it then writes into the setting.
     */
    public void start() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", url == null ? 0 : URI.create(url).getPort()), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
                String body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), params);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty(URL_PROPERTY, mBase + "/strategy");
    }

    public void stop() {
        mServer.stop(0);
    }

    private String answer(String path, Map<String, String> params) throws JSONException {
        if ("/strategy".equals(path)) {
            return strategy(params).toString();
        }
        Map<String, String> session = mSessions.get(String.valueOf(params.get("session")));
        if (session == null) {
            return error(10006, "unknown session");
        }
        String number = mSubscribers.get(session.get("imsi"));
        switch (path) {
            case "/server":
                // Confirms the number that the SIM itself reports.
                return number.equals(session.get("line1Number")) ? phoneNumber(session, number)
                        : error(10002, "line1Number does not match");
            case "/gateway":
                // The operator's gateway, reached over the cellular network, hands out a ticket.
                String ticket = UUID.randomUUID().toString();
                session.put("ticket", ticket);
                return ticket;
            case "/data":
                return "200".equals(params.get("code")) && params.get("body").equals(session.get("ticket"))
                        ? phoneNumber(session, number) : error(10003, "no gateway ticket");
            case "/sms":
                // No uplink SMS reaches this stand-in.
                return error(10004, "no uplink sms received");
            case "/verify":
                return session.get("unikey").equals(params.get("unikey")) ? phoneNumber(session, number)
                        : error(10005, "wrong unikey");
            default:
                return error(10007, "unknown path " + path);
        }
    }

    private JSONObject strategy(Map<String, String> query) throws JSONException {
        queries.add(query);
        String number = mSubscribers.get(query.get("imsi"));
        if (number == null) {
            return new JSONObject(error(10001, "unknown sim"));
        }
        String id = new BigInteger(64, mRandom).toString(16);
        Map<String, String> session = new ConcurrentHashMap<>(query);
        mSessions.put(id, session);
        String follow = "?session=" + id;
        if ("1".equals(query.get("needVerify"))) {
            String unikey = UUID.randomUUID().toString().replace("-", "");
            String smsId = String.format("%011d", (mRandom.nextLong() >>> 1) % 100000000000L);
            session.put("unikey", unikey);
            sendSms("ACT " + unikey + " " + smsId);
            return new JSONObject().put("code", 0).put("result", "sendUniKey").put("msg", smsId)
                    .put("waitTime", 10000).put("followup", mBase + "/verify" + follow);
        }
        JSONArray methods = new JSONArray()
                .put(new JSONObject().put("clientMethod", "sms").put("serverMethod", "uplink")
                        .put("number", "106900").put("text", "PN " + id).put("interval", 500).put("times", 1)
                        .put("waitTime", 2000).put("followup", mBase + "/sms" + follow))
                .put(new JSONObject().put("clientMethod", "data").put("serverMethod", "gateway")
                        .put("request", new JSONObject().put("url", mBase + "/gateway" + follow))
                        .put("followup", mBase + "/data" + follow))
                .put(new JSONObject().put("clientMethod", "server").put("serverMethod", "line1")
                        .put("followup", mBase + "/server" + follow));
        return new JSONObject().put("code", 0).put("result", "obtainStrategy").put("methods", methods)
                .put("waitService", 2000).put("waitCellular", 500).put("connectTimeout", 5000)
                .put("verifyExpireTime", 24 * 60 * 60 * 1000);
    }

    private String phoneNumber(Map<String, String> session, String number) throws JSONException {
        JSONObject phoneNumber = new JSONObject().put("number", number).put("numberHash", sha256(number))
                .put("token", UUID.randomUUID().toString()).put("iccid", session.get("iccid"));
        // The operator's terms for logging in with the number, and where they are shown.
        return new JSONObject().put("code", 0).put("result", "phoneNumber").put("phoneNumber", phoneNumber)
                .put("copywriter", "Operator terms of the number service").put("operatorLink", mBase + "/terms")
                .toString();
    }

    private static String error(int code, String desc) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc).toString();
    }

    private void sendSms(String text) {
        deliverSms(mDevice, "106900", text);
    }

    /**
     * Delivers the text to the device as the radio would: an SMS_RECEIVED broadcast with one
     * 3GPP SMS-DELIVER PDU (UCS-2 text) from the sender's digits.
     */
    public static void deliverSms(Context device, String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81); // unknown type, ISDN plan
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | from.charAt(i) - '0');
        }
        pdu.write(0); // protocol id
        pdu.write(0x08); // UCS-2
        // The service-centre time stamp is the same fixed value on every message here, whereas in
        // a real SMS-DELIVER it is the time the service centre received the message.
        pdu.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(data.length);
        pdu.write(data, 0, data.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
        // Unlike the system's SMS_RECEIVED broadcast, this one carries no extras naming the
        // subscription or slot that received the text, and it is sent without requiring the
        // RECEIVE_SMS permission of its receivers.
        device.sendBroadcast(intent);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha256(String text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
