/*
 * Replacement for the IM service and the push service, which can't be had here: a small working
 * server on com.sun.net.httpserver with its state in memory, listening on loopback only. It serves
 * what the SDK's own code sends and reads (IMBaseHelper, LVIMSDK, the uploader,
 * IMMsg.fromJsonObject) and a relay of its own for the native core's stand-in (ShadowIMCore).
 * Besides the given port it listens on 127.0.0.1:80 and, with TLS, on 127.0.0.1:443, for the
 * fixed host names that stubs/hosts points here.
 */
package com.im.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IMServiceReplacement {
    /** The key store (PKCS12, password "changeit") that holds the TLS key of the two imapi names. */
    public static final String KEY_STORE_PROPERTY = "javax.net.ssl.trustStore";
    public static final String KEY_STORE_PASSWORD = "changeit";

    /** An app: its keys and the push sign key that its server config carries. */
    static final class App {
        final String releaseKey;
        final String debugKey;
        final String pushSignKey = UUID.randomUUID().toString().replace("-", "");

        App(String releaseKey, String debugKey) {
            this.releaseKey = releaseKey;
            this.debugKey = debugKey;
        }
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private final int port;
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, List<JSONObject>> queues = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileDigests = new HashMap<>();
    private final List<Map<String, String>> pushReports = new ArrayList<>();
    private final List<Map<String, String>> logReports = new ArrayList<>();
    private long lastMsgId = 1000;
    private long lastSequence = 0;
    private long lastServerTime = 0;

    private IMServiceReplacement(int port) {
        this.port = port;
    }

    /** Starts on 127.0.0.1:port (0 for any), and on :80 and :443 where they are free. */
    public static IMServiceReplacement start(int port) throws IOException {
        IMServiceReplacement service = new IMServiceReplacement(port);
        HttpServer main = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        service.serve(main);
        try {
            service.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(service.sslContext()));
            service.serve(tls);
        } catch (Exception e) {
            System.err.println("IMServiceReplacement: the fixed host names are not served: " + e);
        }
        return service;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** The base URL that an app configures: http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + servers.get(0).getAddress().getPort();
    }

    private void serve(HttpServer server) {
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "im-service-replacement");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEY_STORE_PROPERTY))) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- state that the service's operators set ----

    public synchronized void addApp(String appId, String releaseKey, String debugKey) {
        apps.put(appId, new App(releaseKey, debugKey));
    }

    /** Issues a new token for the user of the app; the user's earlier token stops working. */
    public synchronized String issueToken(String appId, String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(appId + "/" + userId, token);
        return token;
    }

    public synchronized void addGroupMember(String groupId, String userId) {
        groups.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
    }

    /** Queues a system message (cmdType 40) for the user, as the service's back end sends one. */
    public synchronized JSONObject sendSystemMessage(String userId, int subType, String content) throws JSONException {
        JSONObject msg = new JSONObject().put("type", 40).put("subType", subType).put("from", "system").put("to", userId)
                .put("content", content).put("extend1", "lv.system");
        accept(msg, Collections.singleton(userId));
        return msg;
    }

    /** The app's config, with url() as its url, encrypted for the SDK as encrypt() does. */
    public synchronized String encryptedConfig(String code, String appId) throws Exception {
        JSONObject im = new JSONObject().put("app_id", appId).put("app_key", apps.get(appId).releaseKey).put("url", url());
        return encrypt(code, new JSONObject().put("im", im).toString());
    }

    /**
     * json encrypted in the scheme the SDK reads (AES/CBC/PKCS7, key and IV from the SHA-384 of
     * code), as hex.
     */
    public static String encrypt(String code, String json) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-384").digest(code.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 32), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 32, 48)));
        return hex(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized List<Map<String, String>> pushReports() {
        return new ArrayList<>(pushReports);
    }

    public synchronized List<Map<String, String>> logReports() {
        return new ArrayList<>(logReports);
    }

    public synchronized byte[] file(String id) {
        return files.get(id);
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/relay/")) {
            send(exchange, 200, relay(path.substring(7), new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
            return;
        }
        if (path.startsWith("/files/")) {
            files(exchange, path.substring(7), body);
            return;
        }
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        switch (path) {
            case "/api/rest/getIMTestToken":
                send(exchange, 200, apps.containsKey(query.get("appId")) && null != query.get("userId")
                        ? new JSONObject().put("data", issueToken(query.get("appId"), query.get("userId"))).toString()
                        : "{\"status\":404}");
                return;
            case "/api/rest/login":
                send(exchange, 200, login(form, base, exchange).toString());
                return;
            case "/chat/rest/getunreadmsgs":
                send(exchange, 200, unread(form).toString());
                return;
            case "/chat/rest/getsessions":
                send(exchange, 200, sessions(form).toString());
                return;
            case "/api/rest/message/getHistoryMsgs":
                send(exchange, 200, history(form).toString());
                return;
            case "/api/rest/getuploadtoken":
                send(exchange, 200, uploadToken(form, base).toString());
                return;
            case "/rpc/user/report":
                send(exchange, 200, pushReport(form).toString());
                return;
            case "/monitor/config":
                send(exchange, 200, new JSONObject().put("enable", 1).put("dldt", query.get("dldt")).toString());
                return;
            case "/log/report":
                boolean signed = signed(form);
                if (signed) {
                    logReports.add(form);
                }
                send(exchange, 200, new JSONObject().put("code", signed ? 0 : 401).toString());
                return;
            default:
                send(exchange, 404, "{}");
        }
    }

    /** The common params' sign: the upper-case SHA-1 of appId|appKey|timestamp|nonce, with one of the app's keys. */
    private boolean signed(Map<String, String> form) throws Exception {
        App app = apps.get(form.get("appId"));
        return null != app && (signedWith(form, app.releaseKey) || signedWith(form, app.debugKey));
    }

    private static boolean signedWith(Map<String, String> form, String key) throws Exception {
        String src = form.get("appId") + "|" + key + "|" + form.get("timestamp") + "|" + form.get("nonce");
        return hex(MessageDigest.getInstance("SHA-1").digest(src.getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase(form.get("sign"));
    }

    private boolean tokenValid(String appId, String userId, String token) {
        return null != token && token.equals(tokens.get(appId + "/" + userId));
    }

    private boolean userSigned(Map<String, String> form) throws Exception {
        return signed(form) && tokenValid(form.get("appId"), form.get("appUid"), form.get("cmimToken"));
    }

    private JSONObject login(Map<String, String> form, String base, HttpExchange exchange) throws Exception {
        if (!signed(form)) {
            return new JSONObject().put("status", 403).put("data", new JSONObject());
        }
        if (!tokenValid(form.get("appId"), form.get("appUid"), form.get("cmimToken"))) {
            return new JSONObject().put("status", 10001).put("data", new JSONObject());
        }
        JSONObject config = new JSONObject()
                .put("relay", base + "/relay")
                .put("clientIp", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("pushSignKey", apps.get(form.get("appId")).pushSignKey)
                .put("monitorUrl", base + "/monitor/config")
                .put("httpMessage", 1);
        return new JSONObject().put("status", 200).put("data", config);
    }

    /** Takes up to count of the user's queued messages above the given sequence off the queue. */
    private JSONObject unread(Map<String, String> form) throws Exception {
        if (!userSigned(form)) {
            return new JSONObject().put("status", 10001).put("data", new JSONObject());
        }
        List<JSONObject> picked = take(form.get("appUid"), Long.parseLong(form.get("sequence")), Integer.parseInt(form.get("count")));
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("msgs", new JSONArray(picked)));
    }

    private List<JSONObject> take(String userId, long afterSequence, int count) {
        List<JSONObject> queue = queues.getOrDefault(userId, new ArrayList<>());
        List<JSONObject> picked = new ArrayList<>();
        for (JSONObject msg : new ArrayList<>(queue)) {
            if (picked.size() >= count) {
                break;
            }
            if (msg.optLong("sequence") > afterSequence) {
                picked.add(msg);
                queue.remove(msg);
            }
        }
        return picked;
    }

    private static String peerOf(JSONObject msg, String userId) {
        return 10 != msg.optInt("type") ? msg.optString("to") : userId.equals(msg.optString("from")) ? msg.optString("to") : msg.optString("from");
    }

    private boolean involves(JSONObject msg, String userId) {
        int type = msg.optInt("type");
        return (10 == type && (userId.equals(msg.optString("from")) || userId.equals(msg.optString("to"))))
                || (11 == type && groups.getOrDefault(msg.optString("to"), Collections.emptySet()).contains(userId));
    }

    /** The last private or group message of each of the user's conversations, newest first, a page at a time. */
    private JSONObject sessions(Map<String, String> form) throws Exception {
        if (!userSigned(form)) {
            return new JSONObject().put("status", 10001).put("data", new JSONObject());
        }
        String user = form.get("appUid");
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject msg = messages.get(i);
            if (involves(msg, user)) {
                last.putIfAbsent(msg.optInt("type") + "/" + peerOf(msg, user), msg);
            }
        }
        int size = Integer.parseInt(form.get("pageSize"));
        int skip = (Math.max(Integer.parseInt(form.get("pageNum")), 1) - 1) * size;
        List<JSONObject> page = new ArrayList<>(last.values()).subList(Math.min(skip, last.size()), Math.min(skip + size, last.size()));
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("msgs", new JSONArray(page)));
    }

    /** The newest count private messages with tuid within days, below sequence when it is above 0, oldest first. */
    private JSONObject history(Map<String, String> form) throws Exception {
        if (!userSigned(form)) {
            return new JSONObject().put("code", 10001).put("data", new JSONObject());
        }
        String user = form.get("appUid");
        String peer = form.get("tuid");
        long before = Long.parseLong(form.get("sequence"));
        long since = System.currentTimeMillis() - Long.parseLong(form.get("days")) * 24 * 3600 * 1000;
        int count = Integer.parseInt(form.get("count"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && found.size() < count; i--) {
            JSONObject msg = messages.get(i);
            if (involves(msg, user) && 10 == msg.optInt("type") && peer.equals(peerOf(msg, user))
                    && (before <= 0 || msg.optLong("sequence") < before) && msg.optLong("serverTime") >= since) {
                found.add(0, msg);
            }
        }
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("msgJsons", new JSONArray(found)));
    }

    private JSONObject uploadToken(Map<String, String> form, String base) throws Exception {
        if (!userSigned(form) || null == form.get("fMd5") || null == form.get("fSize")) {
            return new JSONObject().put("code", "401").put("data", new JSONObject());
        }
        String id = UUID.randomUUID() + "." + form.get("fSuffix");
        fileDigests.put(id, form.get("fMd5"));
        String url = base + "/files/" + id;
        return new JSONObject().put("code", "0").put("data", new JSONObject().put("ful", url).put("fdl", url));
    }

    /** PUT stores the bytes of a file that has an upload token, when they match its MD5; GET returns them. */
    private void files(HttpExchange exchange, String id, byte[] body) throws Exception {
        if ("PUT".equals(exchange.getRequestMethod())) {
            String md5 = fileDigests.get(id);
            boolean ok = null != md5 && md5.equalsIgnoreCase(hex(MessageDigest.getInstance("MD5").digest(body)));
            if (ok) {
                files.put(id, body);
            }
            send(exchange, ok ? 200 : 400, "");
        } else if (files.containsKey(id)) {
            exchange.sendResponseHeaders(200, files.get(id).length);
            exchange.getResponseBody().write(files.get(id));
        } else {
            send(exchange, 404, "");
        }
    }

    /** sign = md5(action+aid+appid+openid+regid+timestamp+push sign key). */
    private JSONObject pushReport(Map<String, String> form) throws Exception {
        App app = apps.get(form.get("appid"));
        String src = form.get("action") + form.get("aid") + form.get("appid") + form.get("openid") + form.get("regid")
                + form.get("timestamp") + (null == app ? "" : app.pushSignKey);
        boolean ok = null != app && hex(MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase(form.get("sign"));
        if (ok) {
            pushReports.add(form);
        }
        return new JSONObject().put("code", ok ? 0 : 1).put("msg", ok ? "ok" : "bad sign");
    }

    // ---- relay for the core's stand-in ----

    private JSONObject relay(String op, JSONObject req) throws Exception {
        String user = req.optString("userId");
        if (!tokenValid(req.optString("appId"), user, req.optString("token", null))) {
            return new JSONObject().put("code", 401).put("msg", "token refused");
        }
        switch (op) {
            case "auth":
                return new JSONObject().put("code", 0).put("unread", queues.getOrDefault(user, Collections.emptyList()).size());
            case "receive":
                return new JSONObject().put("code", 0).put("msgs", new JSONArray(take(user, 0, Integer.MAX_VALUE)));
            case "send":
                return relaySend(user, req);
            case "room":
                return relayRoom(user, req.optString("op"), req.optString("rid"));
            case "http":
                return relayHttp(user, req);
            default:
                return new JSONObject().put("code", 404).put("msg", "no such operation");
        }
    }

    private JSONObject relaySend(String user, JSONObject req) throws JSONException {
        int type = req.optInt("type");
        String to = req.optString("to");
        Set<String> recipients = new HashSet<>();
        if (10 == type || 30 == type) {
            recipients.add(to);
        } else if (11 == type || 20 == type) {
            Set<String> members = (11 == type ? groups : rooms).get(to);
            if (null == members || !members.contains(user)) {
                return new JSONObject().put("code", 403).put("msg", "not a member of " + to);
            }
            recipients.addAll(members);
            recipients.remove(user);
        } else {
            return new JSONObject().put("code", 400).put("msg", "unsupported type " + type);
        }
        JSONObject msg = new JSONObject();
        for (String key : new String[]{"type", "subType", "to", "cMsgId", "clientTime", "content", "extend1", "extend2",
                "extend3", "extend4", "extend5", "extend6"}) {
            msg.putOpt(key, req.opt(key));
        }
        msg.put("from", user).put("title", req.optString("extend6", null));
        accept(msg, recipients);
        return new JSONObject().put("code", 0).put("msgId", msg.getLong("msgId")).put("sequence", msg.getLong("sequence"))
                .put("serverTime", msg.getLong("serverTime"));
    }

    /** Gives the message its server id, sequence and a time later than the last one's, keeps it, and queues it for the recipients. */
    private void accept(JSONObject msg, Set<String> recipients) throws JSONException {
        lastServerTime = Math.max(System.currentTimeMillis(), lastServerTime + 1);
        msg.put("msgId", ++lastMsgId).put("sequence", ++lastSequence).put("serverTime", lastServerTime).put("readed", 0);
        if (20 != msg.optInt("type")) {
            messages.add(msg);
        }
        for (String recipient : recipients) {
            queues.computeIfAbsent(recipient, k -> new ArrayList<>()).add(msg);
        }
    }

    private JSONObject relayRoom(String user, String op, String rid) throws JSONException {
        Set<String> members = rooms.get(rid);
        if ("create".equals(op)) {
            if (null != members) {
                return new JSONObject().put("code", 409).put("msg", "room exists");
            }
            rooms.put(rid, new HashSet<>(Collections.singleton(user)));
        } else if (null == members) {
            return new JSONObject().put("code", 404).put("msg", "no such room");
        } else if ("join".equals(op)) {
            members.add(user);
        } else if ("leave".equals(op)) {
            if (!members.remove(user)) {
                return new JSONObject().put("code", 403).put("msg", "not in the room");
            }
        } else {
            return new JSONObject().put("code", 400).put("msg", "no such op");
        }
        return new JSONObject().put("code", 0).put("msg", "ok");
    }

    /** Answers an HTTP message with what the request carried: the path, method, params and headers, and the user. */
    private JSONObject relayHttp(String user, JSONObject req) throws JSONException {
        JSONObject request = new JSONObject(req.optString("request"));
        JSONObject answer = new JSONObject()
                .put("path", req.optString("path"))
                .put("method", request.optString("method"))
                .put("params", new JSONObject(request.optString("params", "{}")))
                .put("header", new JSONObject(request.optString("header", "{}")))
                .put("user", user);
        return new JSONObject().put("code", 0).put("status", 200).put("msgId", ++lastMsgId)
                .put("serverTime", System.currentTimeMillis()).put("body", answer.toString());
    }

    // ---- plumbing ----

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (null == text || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
