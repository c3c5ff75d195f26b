/*
 * Stand-in for the native library "imcore" (com.im.imcore.IMCore), which is not in this
 * repository: a Robolectric shadow written in Java. It keeps the core's state, writes the IM log,
 * applies the server config, connects and authenticates with the IM service replacement's relay,
 * and sends, receives, joins rooms and carries HTTP messages through it, calling back into
 * IMBridger and IMDB the way the JNI layer would. Only the natives that Java code calls have a body.
 */
package com.im.stubs;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IMCore.class, isInAndroidSdk = false)
public class ShadowIMCore {
    /** The system property that names the DNS server (host:port) for TXT look-ups. */
    public static final String DNS_SERVER_PROPERTY = "imcore.dns.server";

    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;
    static final int STATE_AUTHED = 3;
    static final long POLL_INTERVAL_MS = 200;
    static final long RECONNECT_DELAY_MS = 1000;

    private static String cachePath;
    private static boolean logState;
    private static final Map<String, String> tokens = new HashMap<>();
    private static Object[] devData;
    private static Object[] appData;
    private static Object[] netData;
    private static Object[] userData;
    private static String serverConfigText;
    private static JSONObject serverConfig;
    private static String monitorConfigText;
    private static JSONObject monitorConfig;
    private static int state = STATE_DISCONNECTED;
    private static long nextConnectTime;
    private static long nextPollTime;
    private static int pendingUnread;
    private static boolean idle = true;
    private static int reportNumber;
    private static String roomID;
    private static int roomState;
    private static long roomListener;

    // ---- log ----

    @Implementation
    protected static synchronized void setCachePath(String path) {
        cachePath = path;
    }

    @Implementation
    protected static synchronized void setLogState(boolean enable) {
        logState = enable;
    }

    /** Appends a timestamped line to today's file under <cache path>/logs, opening it with the header. */
    @Implementation
    protected static synchronized void writeLogContent(boolean forceWrite, String content) {
        if ((!logState && !forceWrite) || null == cachePath) {
            return;
        }
        File dir = new File(cachePath, "logs");
        dir.mkdirs();
        File file = new File(dir, "im_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        boolean isNew = !file.exists();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            if (isNew) {
                for (Object line : IMBridger.getLogHeaderInfo()) {
                    if (null != line) {
                        out.write(line + "\n");
                    }
                }
            }
            out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + content + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- utilities ----

    @Implementation
    protected static int getBufferCRC32(byte[] buffer, int pos, int bufferSize) {
        CRC32 crc = new CRC32();
        crc.update(buffer, pos, bufferSize);
        return (int) crc.getValue();
    }

    @Implementation
    protected static long getCurrentPID() {
        return ProcessHandle.current().pid();
    }

    /** There is no radio here, so every property has its default. */
    @Implementation
    protected static String getSystemProperty(String propName, String defaultValue) {
        return defaultValue;
    }

    /** The TXT record of domain, its strings joined, from the DNS server the system property names. */
    @Implementation
    protected static String parseDomainTxtConfig(String domain) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        String server = System.getProperty(DNS_SERVER_PROPERTY);
        env.put("java.naming.provider.url", null == server ? "dns:" : "dns://" + server);
        try {
            Attribute txt = new InitialDirContext(env).getAttributes(domain, new String[]{"TXT"}).get("TXT");
            if (null == txt) {
                return null;
            }
            // JNDI gives a record's character-strings separated by spaces; one that holds a space, '"' or
            // '\', or is empty, comes in double quotes with a '\' before each '"' and '\'. Undo that and
            // join the strings as they are, so that the record's own text comes back.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < txt.size(); i++) {
                String value = txt.get(i).toString();
                boolean quoted = false;
                for (int j = 0; j < value.length(); j++) {
                    char c = value.charAt(j);
                    if ('"' == c) {
                        quoted = !quoted;
                    } else if (quoted && '\\' == c) {
                        sb.append(value.charAt(++j));
                    } else if (quoted || ' ' != c) {
                        sb.append(c);
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- state ----

    @Implementation
    protected static synchronized int initialize(Object context, Object timerTimeInterval) {
        return 0;
    }

    @Implementation
    protected static synchronized void updateDevData(int os, String osVersion) {
        devData = new Object[]{os, osVersion};
    }

    @Implementation
    protected static synchronized void updateAppData(String version, String channel, String bundleIdentifier) {
        appData = new Object[]{version, channel, bundleIdentifier};
    }

    @Implementation
    protected static synchronized void updateNetData(int sType, boolean bWifiGatway, int nSignalStrength, int nSignalLevel, boolean bInNetworkRoaming) {
        netData = new Object[]{sType, bWifiGatway, nSignalStrength, nSignalLevel, bInNetworkRoaming};
    }

    @Implementation
    protected static synchronized void updateUserData(String loginToken, int httpApiPort, boolean isOpenDomain, String domain, boolean isDevelopMode) {
        userData = new Object[]{loginToken, httpApiPort, isOpenDomain, domain, isDevelopMode};
    }

    @Implementation
    protected static synchronized String getIMToken(String userID) {
        return tokens.get(userID);
    }

    @Implementation
    protected static synchronized void setIMToken(String userID, String token) {
        tokens.put(userID, token);
    }

    @Implementation
    protected static synchronized String getClientIP() {
        return null == serverConfig ? null : serverConfig.optString("clientIp", null);
    }

    @Implementation
    protected static synchronized String getPushSignKey() {
        return null == serverConfig ? null : serverConfig.optString("pushSignKey", null);
    }

    @Implementation
    protected static synchronized int isHttpMessageEnabled() {
        return null == serverConfig ? 0 : serverConfig.optInt("httpMessage", 0);
    }

    // ---- server config ----

    @Implementation
    protected static synchronized void setIMServerConfig(String configTxt) {
        serverConfigText = configTxt;
    }

    @Implementation
    protected static synchronized String getIMServerConfig(boolean bUpdateConfig) {
        return serverConfigText;
    }

    /** 1 while no server config is applied. */
    @Implementation
    protected static synchronized int isInvalidServiceConfig() {
        return null == serverConfig ? 1 : 0;
    }

    /** Applies the config that was set: 0, -1 when there is none (the applied one is dropped), -2 when it does not parse. */
    @Implementation
    protected static synchronized int applyIMServerConfig() {
        if (null == serverConfigText || serverConfigText.isEmpty()) {
            serverConfig = null;
            return -1;
        }
        try {
            JSONObject config = new JSONObject(serverConfigText);
            if (config.optString("relay").isEmpty()) {
                return -2;
            }
            serverConfig = config;
            nextConnectTime = 0;
            return 0;
        } catch (JSONException e) {
            return -2;
        }
    }

    /** The flags as the core's callers name them: passive, session data, app info, user auth. */
    @Implementation
    protected static synchronized void clearCache(boolean bErrLog, boolean bErrDump, boolean bErrAdapterDB, boolean bHTTPCache) {
        if (bErrDump) {
            serverConfigText = null;
            monitorConfigText = null;
            monitorConfig = null;
        }
        if (bErrAdapterDB) {
            serverConfig = null;
        }
        if (bHTTPCache && null != ShadowIMDB.currentUser()) {
            tokens.remove(ShadowIMDB.currentUser());
        }
    }

    @Implementation
    protected static synchronized String getMessageMonitorConfigUrl() {
        return null == serverConfig ? null : serverConfig.optString("monitorUrl", null);
    }

    @Implementation
    protected static synchronized int applyMessageMonitorConfig(String configTxt) {
        try {
            monitorConfig = new JSONObject(configTxt);
            return 0;
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized int setIMMonitorConfig(String configTxt) {
        monitorConfigText = configTxt;
        return 0;
    }

    // ---- connection ----

    @Implementation
    protected static synchronized boolean isRunLoopNeedSleep() {
        return idle;
    }

    @Implementation
    protected static synchronized boolean isConnected() {
        return state >= STATE_CONNECTED;
    }

    @Implementation
    protected static synchronized boolean isAuthed() {
        return STATE_AUTHED == state;
    }

    @Implementation
    protected static synchronized void disconnect(boolean tryAutoRelink) {
        if (STATE_DISCONNECTED != state) {
            setState(STATE_DISCONNECTED);
            IMBridger.onIMConnectCallback(false);
        }
        nextConnectTime = tryAutoRelink ? 0 : System.currentTimeMillis() + RECONNECT_DELAY_MS;
    }

    @Implementation
    protected static synchronized void reset(boolean viewOnScreen, boolean nwConfigReset, boolean destoryConnection) {
        if (destoryConnection) {
            disconnect(false);
        }
        if (nwConfigReset) {
            serverConfig = null;
        }
    }

    /** Connects and authenticates once a config is applied and the user has a token; then receives. */
    @Implementation
    protected static synchronized int handle() {
        idle = true;
        String user = ShadowIMDB.currentUser();
        if (null == serverConfig || null == user) {
            return 0;
        }
        if (null != netData && !(Boolean) netData[1]) {
            disconnect(false);
            return 0;
        }
        long now = System.currentTimeMillis();
        if (STATE_DISCONNECTED == state && now >= nextConnectTime && null != tokens.get(user)) {
            idle = false;
            connect(user);
        } else if (STATE_AUTHED == state && pendingUnread <= 0 && now >= nextPollTime) {
            nextPollTime = now + POLL_INTERVAL_MS;
            JSONObject rsp = relay("receive", request(user));
            JSONArray msgs = null == rsp ? null : rsp.optJSONArray("msgs");
            if (null == rsp) {
                disconnect(false);
            } else if (null != msgs && msgs.length() > 0) {
                idle = false;
                deliver(msgs);
            }
        }
        return 0;
    }

    private static void connect(String user) {
        setState(STATE_CONNECTING);
        long begin = System.currentTimeMillis();
        JSONObject rsp = relay("auth", request(user));
        if (null == rsp) {
            setState(STATE_DISCONNECTED);
            nextConnectTime = System.currentTimeMillis() + RECONNECT_DELAY_MS;
            IMBridger.onIMConnectCallback(false);
            return;
        }
        setState(STATE_CONNECTED);
        IMBridger.onIMConnectCallback(true);
        String appId = String.valueOf(appData[0]);
        if (0 == rsp.optInt("code", -1)) {
            pendingUnread = rsp.optInt("unread");
            setState(STATE_AUTHED);
            IMBridger.onIMAuthCallback(IMBridger.IM_AUTH_SUCCESSED, 200, appId, user, pendingUnread);
        } else {
            IMBridger.onIMAuthCallback(IMBridger.IM_AUTH_TOKEN_EXPIRED, rsp.optInt("code"), appId, user, 0);
        }
        writeLogContent(true, "IM_CORE_CONNECT(" + user + ") STATE(" + state + ") DELAY(" + (System.currentTimeMillis() - begin) + ")");
    }

    private static void setState(int newState) {
        state = newState;
        String relay = null == serverConfig ? null : serverConfig.optString("relay");
        String host = null;
        long port = 0;
        try {
            URL url = new URL(relay);
            host = url.getHost();
            port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        } catch (Exception e) {
            // no relay address to report
        }
        long now = System.currentTimeMillis();
        int type = null == netData ? 0 : (Integer) netData[0];
        IMBridger.reportConnectState(now, 1, newState, type, 0, 0, 0, host, host, port, 0, 0, 0, 0, 0, ++reportNumber,
                null, null == netData ? 10000 : (Integer) netData[2], null == netData ? 10000 : (Integer) netData[3]);
    }

    private static JSONObject request(String user) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", null == appData ? null : appData[0]);
            json.put("userId", user);
            json.put("token", tokens.get(user));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** POSTs body to the relay's op; null when it can't be reached or answers with no JSON. */
    private static JSONObject relay(String op, JSONObject body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverConfig.getString("relay") + "/" + op).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            writeLogContent(true, "IM_CORE_RELAY_FAILED(" + op + ") " + e);
            return null;
        }
    }

    // ---- receive ----

    /** Delivers each message of the unread query's body; returns how many it held, -1 for a bad body. */
    @Implementation
    protected static synchronized int handleHttpReceivedUnReadMessageList(byte[] unreadListBuffer) {
        JSONArray msgs;
        try {
            JSONObject data = new JSONObject(new String(unreadListBuffer, StandardCharsets.UTF_8)).getJSONObject("data");
            msgs = data.getJSONArray("msgs");
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
        deliver(msgs);
        pendingUnread = msgs.length() == 0 ? 0 : pendingUnread - msgs.length();
        return msgs.length();
    }

    private static void deliver(JSONArray msgs) {
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (null == m) {
                continue;
            }
            int cmdType = m.optInt("type");
            int subType = m.optInt("subType");
            String from = m.optString("from");
            String to = m.optString("to");
            long smsgid = m.optLong("msgId");
            byte[][] data = new byte[7][];
            data[0] = bytes(m, "content");
            for (int e = 1; e <= 6; e++) {
                data[e] = bytes(m, "extend" + e);
            }
            if (IMBridger.onIMFilterReceiveMessage(cmdType, cmdType, subType, 0, from, to, String.valueOf(smsgid), data[0], 0, 0, 0)) {
                continue;
            }
            long dbid = ShadowIMDB.store(cmdType, subType, m.optLong("cMsgId"), smsgid, m.optLong("sequence"), m.optLong("clientTime"),
                    m.optLong("serverTime"), from, to, data, m.optString("title", null), ShadowIMDB.RECEIVED_UNREAD);
            if (dbid < 0) {
                continue;
            }
            IMBridger.onIMMessageReceived(cmdType, dbid, cmdType, subType, from, to, data[0], data[1], data[2], data[3], data[4],
                    data[5], data[6], m.optLong("cMsgId"), smsgid, m.optLong("sequence"), m.optLong("clientTime"),
                    m.optLong("serverTime"), 0, 0, 0);
        }
    }

    private static byte[] bytes(JSONObject m, String key) {
        String value = m.optString(key, null);
        return null == value ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] value) {
        return null == value ? null : new String(value, StandardCharsets.UTF_8);
    }

    // ---- send ----

    @Implementation
    protected static synchronized int sendMessage(int cmdType, int subType, long cmsgid, String toid, byte[] sign, byte[] msgContent,
                                                  byte[] extend1, byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5,
                                                  byte[] recoveryData, Object callbackObject) {
        String tid = tidOf(callbackObject);
        long ctime = System.currentTimeMillis();
        String user = ShadowIMDB.currentUser();
        if (STATE_AUTHED != state) {
            IMBridger.onIMSendMessageCallback(-1, 0, "IM_NOT_AUTHED", tid, cmsgid, 0, 0, ctime, 0, callbackObject);
            return 0;
        }
        JSONObject req = request(user);
        try {
            req.put("type", cmdType).put("subType", subType).put("cMsgId", cmsgid).put("to", toid).put("clientTime", ctime)
                    .put("content", text(msgContent)).put("extend1", text(extend1)).put("extend2", text(extend2))
                    .put("extend3", text(extend3)).put("extend4", text(extend4)).put("extend5", text(extend5))
                    .put("extend6", text(recoveryData));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject rsp = relay("send", req);
        int code = null == rsp ? -2 : rsp.optInt("code", -3);
        long smsgid = 0;
        long sequence = 0;
        long stime = 0;
        if (0 == code) {
            smsgid = rsp.optLong("msgId");
            sequence = rsp.optLong("sequence");
            stime = rsp.optLong("serverTime");
        }
        ShadowIMDB.store(cmdType, subType, cmsgid, smsgid, sequence, ctime, stime, user, toid,
                new byte[][]{msgContent, extend1, extend2, extend3, extend4, extend5, recoveryData}, null, 0 == code ? ShadowIMDB.SENT : ShadowIMDB.FAILED);
        if (null != monitorConfig) {
            Map<String, String> report = new HashMap<>();
            report.put("rname", "IM_SEND_MESSAGE");
            report.put("rurl", serverConfig.optString("relay") + "/send");
            report.put("rcode", String.valueOf(code));
            report.put("delay", String.valueOf(System.currentTimeMillis() - ctime));
            report.put("pid", String.valueOf(getCurrentPID()));
            IMBridger.reportMessageState(new JSONObject(report).toString());
        }
        IMBridger.onIMSendMessageCallback(code, null == rsp ? 0 : 200, null == rsp ? "IM_RELAY_UNREACHABLE" : rsp.optString("msg"),
                tid, cmsgid, smsgid, sequence, ctime, stime, callbackObject);
        return 0;
    }

    private static String tidOf(Object callbackObject) {
        return callbackObject instanceof IMBridger.IMSendMessageContext ? ((IMBridger.IMSendMessageContext) callbackObject).tid : null;
    }

    // ---- chat rooms ----

    @Implementation
    protected static synchronized int createChatroom(String roomID, Object callbackObject) {
        return room("create", roomID, 1, 2, callbackObject);
    }

    @Implementation
    protected static synchronized int joinChatroom(String roomID, Object callbackObject) {
        return room("join", roomID, 3, 4, callbackObject);
    }

    @Implementation
    protected static synchronized int leaveChatroom(String roomID, Object callbackObject) {
        return room("leave", roomID, 5, 6, callbackObject);
    }

    /** Moves the room through pending to done state; a refused request restores the state it had. */
    private static int room(String op, String rid, int pending, int done, Object callbackObject) {
        String tid = tidOf(callbackObject);
        if (STATE_AUTHED != state) {
            return -1;
        }
        String lastRoom = roomID;
        int lastState = roomState;
        roomID = rid;
        roomState = pending;
        JSONObject req = request(ShadowIMDB.currentUser());
        try {
            req.put("op", op).put("rid", rid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject rsp = relay("room", req);
        int code = null == rsp ? -2 : rsp.optInt("code", -3);
        if (0 == code) {
            roomState = done;
            roomListener = null == callbackObject ? 0 : System.identityHashCode(callbackObject);
        } else {
            roomID = lastRoom;
            roomState = lastState;
        }
        String message = null == rsp ? "IM_RELAY_UNREACHABLE" : rsp.optString("msg");
        int httpcode = null == rsp ? 0 : 200;
        if (1 == pending) {
            IMBridger.onIMCreateChatroomCallback(code, httpcode, message, tid, callbackObject);
        } else if (3 == pending) {
            IMBridger.onIMJoinChatroomCallback(code, httpcode, message, tid, callbackObject);
        } else {
            IMBridger.onIMLeaveChatroomCallback(code, httpcode, message, tid, callbackObject);
        }
        return 0;
    }

    @Implementation
    protected static synchronized String getCurrentChatroomState() {
        if (null == roomID) {
            return null;
        }
        try {
            return new JSONObject().put("rid", roomID).put("rstate", roomState).put("rlistener", roomListener).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP messages ----

    @Implementation
    protected static synchronized int sendHttpMessage(String apiMethod, String userID, String requestParam, int flagParam,
                                                      int timeoutValue, Object callbackObject) {
        if (STATE_AUTHED != state) {
            return -1;
        }
        JSONObject req = request(userID);
        try {
            req.put("path", apiMethod).put("request", requestParam).put("flag", flagParam);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        long begin = System.currentTimeMillis();
        JSONObject rsp = relay("http", req);
        long delay = System.currentTimeMillis() - begin;
        int code = null == rsp ? -2 : rsp.optInt("code", -3);
        byte[] body = null == rsp ? null : bytes(rsp, "body");
        IMBridger.onIMSendHttpMessageCallback(code, code, null == rsp ? 0 : rsp.optInt("status"), null == rsp ? 0 : 200,
                0, null == rsp ? 0 : rsp.optLong("msgId"), 0, begin, null == rsp ? 0 : rsp.optLong("serverTime"),
                delay, delay, 0, body, callbackObject);
        return 0;
    }
}
