/*
 * Stand-in for the travel API server (api.travelapp.example, index.php?m=app&c=…&a=…) and for
 * WeChat's HTTPS API (api.weixin.qq.com), in memory, for tests and the start command.
 * It listens on 127.0.0.1:443 (the hosts file in stubs/ points the names here, the
 * build makes the keystore) and answers by the Host header. Travel API answers are
 * {"errorCode":0,"errorMsg":"","data":{…}}; WeChat's are its own JSON, errors as errcode/errmsg.
 * The SMS gateway's and the pay providers' parts are the calls codeFor and notifyPaid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static final Map<String, String[]> SIGN_KEYS = new HashMap<>();

    static {
        SIGN_KEYS.put("code", new String[]{"phone", "type"});
        SIGN_KEYS.put("codelogin", new String[]{"phone", "code"});
        SIGN_KEYS.put("identifierlogin", new String[]{"identifier"});
        SIGN_KEYS.put("weixin_login", new String[]{"weixin_id", "head", "username", "gender", "open_id"});
        SIGN_KEYS.put("alipayjsapi", new String[]{"type", "order_id", "amount", "subject"});
        SIGN_KEYS.put("wxpayjsapi", new String[]{"order_id", "amount"});
        SIGN_KEYS.put("wxpayquery", new String[]{"order_id"});
    }

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static String androidVersion = "1.0";
    public static String androidUrl = "https://api.travelapp.example/download/app-1.0.apk";
    public static String lastOrderId;

    private static boolean started;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, ArrayDeque<String>> nextAnswers = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, JSONObject> usersByKey = new HashMap<>();
    private static final Map<String, JSONObject> usersByIdentifier = new HashMap<>();
    private static final Map<String, Boolean> paidByOrder = new HashMap<>();
    private static final Map<String, String> openidByToken = new HashMap<>();
    private static int lastUserId;
    private static int orderCount;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/test-certs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // sets up the JDK's TLS classes before Robolectric puts Conscrypt first
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.start();
        started = true;
    }

    /** The SMS gateway's part: the last code sent to a phone. */
    public static synchronized String codeFor(String phone) {
        return smsCodes.get(phone);
    }

    /** The pay provider's notice: the payment of that order is paid. */
    public static synchronized void notifyPaid(String orderId) {
        paidByOrder.put(orderId, true);
    }

    /** Serves this raw body for the next call of that action (a of the travel API), in place of its own answer. */
    public static synchronized void answerNext(String action, String body) {
        nextAnswers.computeIfAbsent(action, k -> new ArrayDeque<>()).add(body);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        String call;
        synchronized (StubServer.class) {
            try {
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (exchange.getRequestHeaders().getFirst("Host").startsWith("api.weixin.qq.com")) {
                    call = exchange.getRequestURI().getPath();
                    body = wechat(exchange.getRequestURI().getPath(), query).toString();
                } else {
                    String action = query.get("a");
                    call = "c=" + query.get("c") + "&a=" + action;
                    ArrayDeque<String> answers = nextAnswers.get(action);
                    body = answers != null && !answers.isEmpty() ? answers.poll() : travel(action, form).toString();
                }
            } catch (Exception e) {
                call = exchange.getRequestURI().toString();
                body = "{\"errorCode\":500,\"errorMsg\":\"" + e + "\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        calls.add(call);
        System.out.println("stub server answered " + call);
    }

    private static JSONObject travel(String action, Map<String, String> form) throws JSONException {
        if (SIGN_KEYS.containsKey(action) && !signOf(form, SIGN_KEYS.get(action)).equals(form.get("sign"))) {
            return error(401, "签名错误");
        }
        String phone = form.getOrDefault("phone", "");
        String orderId = form.get("order_id");
        switch (String.valueOf(action)) {
            case "code":
                if (phone.isEmpty()) {
                    return error(101, "手机号码不能为空");
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("SMS code for " + phone + ": " + code);
                return ok(new JSONObject());
            case "codelogin":
                if (phone.isEmpty() || !form.getOrDefault("code", "").equals(smsCodes.get(phone))) {
                    return error(102, "验证码错误");
                }
                smsCodes.remove(phone);
                return ok(login(user("phone:" + phone, "用户" + phone, phone), true));
            case "identifierlogin":
                JSONObject known = usersByIdentifier.get(form.getOrDefault("identifier", ""));
                return known == null ? error(990, "登录已失效,请重新登录") : ok(login(known, false));
            case "weixin_login":
                JSONObject wxUser = user("weixin:" + form.get("weixin_id"), form.get("username"), "");
                wxUser.put("head", form.get("head")).put("gender", form.get("gender")).put("open_id", form.get("open_id"));
                return ok(login(wxUser, true));
            case "get_android_version":
                return ok(new JSONObject().put("version", androidVersion).put("url", androidUrl));
            case "alipayjsapi":
                if (orderId == null) {
                    orderId = "ali_order_" + (++orderCount);
                }
                paidByOrder.putIfAbsent(orderId, false);
                lastOrderId = orderId;
                String orderString = "out_trade_no=" + orderId + "&total_amount=" + form.get("amount") + "&subject=" + form.get("subject");
                return ok(new JSONObject().put("orderString", orderString).put("order_id", orderId));
            case "wxpayjsapi":
                paidByOrder.putIfAbsent(orderId, false);
                lastOrderId = orderId;
                String prepayid = "wx" + hex(8);
                String noncestr = hex(8);
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                return ok(new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("noncestr", noncestr)
                        .put("package", "Sign=WXPay").put("partnerid", "1900000001").put("prepayid", prepayid)
                        .put("timestamp", timestamp).put("sign", md5(prepayid + noncestr + timestamp)).put("order_id", orderId));
            case "wxpayquery":
                return Boolean.TRUE.equals(paidByOrder.get(orderId)) ? ok(new JSONObject()) : error(201, "订单未支付");
            default:
                return error(404, "未知接口");
        }
    }

    private static JSONObject wechat(String path, Map<String, String> query) throws JSONException {
        // WeChat's access_token call also needs appid, secret and grant_type, and refuses a code
        // used twice; here only an empty code fails (40029), and the openid comes from the code's
        // MD5, so the same code always gives the same openid.
        if (path.equals("/sns/oauth2/access_token")) {
            String code = query.getOrDefault("code", "");
            if (code.isEmpty()) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            String token = hex(16);
            openidByToken.put(token, "o" + md5(code).substring(0, 16));
            // WeChat's answer also carries refresh_token and scope; here only access_token, openid
            // and expires_in.
            return new JSONObject().put("access_token", token).put("openid", openidByToken.get(token)).put("expires_in", 7200);
        }
        String openid = openidByToken.get(query.getOrDefault("access_token", ""));
        // Tokens here never lapse, though expires_in says 7200 seconds as WeChat's do; userinfo
        // only checks that the token is known and matches the openid.
        if (path.equals("/sns/userinfo") && openid != null && openid.equals(query.get("openid"))) {
            // WeChat's userinfo also has province, city, country and privilege; they are left out
            // here.
            return new JSONObject().put("openid", openid).put("unionid", "u" + md5(openid).substring(0, 16))
                    .put("nickname", "微信用户" + openid.substring(1, 5)).put("sex", 1)
                    .put("headimgurl", "http://api.weixin.qq.com/head/" + openid + ".png");
        }
        return new JSONObject().put("errcode", 40014).put("errmsg", "invalid access_token");
    }

    private static JSONObject user(String key, String name, String phone) throws JSONException {
        JSONObject user = usersByKey.get(key);
        if (user == null) {
            user = new JSONObject().put("id", String.valueOf(++lastUserId)).put("name", name).put("phone", phone).put("email", "");
            usersByKey.put(key, user);
        }
        return user;
    }

    private static JSONObject login(JSONObject user, boolean newIdentifier) throws JSONException {
        if (newIdentifier || !user.has("identifier")) {
            usersByIdentifier.remove(user.optString("identifier"));
            user.put("identifier", hex(16));
            usersByIdentifier.put(user.getString("identifier"), user);
        }
        user.put("token", hex(16));
        user.put("timeout", ZonedDateTime.now().plusDays(30).format(DateTimeFormatter.RFC_1123_DATE_TIME));
        return new JSONObject(user.toString());
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("errorMsg", "").put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMsg", message);
    }

    private static String signOf(Map<String, String> form, String[] keys) {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            if (form.containsKey(key)) {
                values.append(form.get(key));
            }
        }
        return md5(values.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, random));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
