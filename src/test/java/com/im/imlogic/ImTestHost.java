/*
 * Gives the SDK's tests a Robolectric device and app, plus one IM service replacement shared by
 * the whole JVM. newSdk clears the SDK's static singletons and IMBridger's static listeners, so
 * each call starts like a fresh process of the app. initializedSdk, login and close are meant to
 * be used in that order. await polls a condition with a deadline and puts the IM log into the
 * failure message. Events, Inbox and Sent record callbacks in copy-on-write lists, because SDK
 * threads fill them while the test thread polls them.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;

import com.im.imcore.IMBridger;
import com.im.stubs.IMServiceReplacement;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device's and the app's part for the SDK's tests: network, meta-data, listeners, the service. */
public final class ImTestHost {
    /**
     * service() registers these ids and keys with the service, and tests put the same values in
     * the meta-data, so the two sets must match.
     */
    public static final String APP_ID = "app-100";
    public static final String RELEASE_KEY = "release-key-100";
    public static final String DEBUG_KEY = "debug-key-100";
    public static final String CONFIG_CODE = "project-100";
    /** The bytes of the certificate that the app is signed with. */
    public static final byte[] APP_CERT = "app-100 signing certificate".getBytes(StandardCharsets.UTF_8);
    /**
     * Created lazily and never reset, so every test in the JVM talks to the same service and
     * shares its state; synchronized service() guards it.
     */
    private static IMServiceReplacement service;

    /** The IM service's replacement, started once for the test JVM. */
    public static synchronized IMServiceReplacement service() {
        if (null == service) {
            try {
                service = IMServiceReplacement.start(0);
            } catch (IOException e) {
                // Wrapping the IOException in an unchecked exception lets callers use service()
                // without a throws clause.
                throw new UncheckedIOException(e);
            }
            // This runs only on the first call, so the app is registered once with both keys.
            service.addApp(APP_ID, RELEASE_KEY, DEBUG_KEY);
        }
        return service;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a Wi-Fi network, validated or not. */
    public static void setWifi(boolean validated) {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI, validated);
    }

    /** Gives the device a network of the given transport, validated or not. */
    public static void setNetwork(int transport, boolean validated) {
        // This replaces the capabilities of the current active network; it does not add a second
        // network.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // An unvalidated network gets only its transport, without INTERNET or VALIDATED, which the
        // network-loss test uses to simulate a drop.
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static void putMetaData(Bundle metaData) {
        // This writes straight into Robolectric's package info, so the meta-data must be set
        // before initialize reads it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Signs the app's package with APP_CERT, as an installed app is signed. */
    public static void signApp() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] { new Signature(APP_CERT) };
    }

    /** A new SDK as a new process of the app would have it, on a validated Wi-Fi network. */
    public static LVIMSDK newSdk() {
        // The service starts first so that it is running before the SDK connects.
        service();
        // These statics must be cleared before sharedInstance, or it would return the previous
        // test's instance with its threads and state.
        LVIMSDK.mInstance = null;
        IMBaseHelper._instance = null;
        IMMessageDispatcher._singleton = null;
        IMNetworkHelper.mCurrentNetworkInfo = null;
        // Listeners left on IMBridger by an earlier test would otherwise keep filling that test's
        // lists.
        IMBridger.setEventListener(null);
        IMBridger.setGlobalReceiveMessageListener(null);
        IMBridger.setChatroomReceiveMessageListener(null);
        IMBridger.setReportListener(null);
        // Network, signature and ANDROID_ID are set before the SDK is created, so it sees a
        // validated, signed device with a fixed id.
        setWifi(true);
        signApp();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return LVIMSDK.sharedInstance();
    }

    /** A new SDK initialised with initWithAppId from a config that the service encrypted. */
    public static LVIMSDK initializedSdk() throws Exception {
        LVIMSDK sdk = newSdk();
        // Initialization must return 0 for a config that the service encrypted for CONFIG_CODE and
        // APP_ID.
        assertEquals(0, sdk.initWithAppId(app(), CONFIG_CODE, service().encryptedConfig(CONFIG_CODE, APP_ID)));
        // Polls until mWorkState reads 1, the state the wait labels as the work loop running.
        await("the work loop running", () -> 1 == sdk.mWorkState.get());
        return sdk;
    }

    public static void close(LVIMSDK sdk) {
        sdk.logout();
        // release only runs when mInitializeState reads 2; otherwise the SDK is only logged out.
        if (2 == sdk.mInitializeState.get()) {
            sdk.release();
        }
    }

    /** Logs the user in with a token that the service issued, and waits for the authentication. */
    public static String login(LVIMSDK sdk, Events events, String user) throws Exception {
        String token = service().issueToken(APP_ID, user);
        sdk.setIMToken(token, user);
        // The count is taken before login so an earlier user's authentication cannot satisfy the
        // wait; it needs a new entry and isAuthed.
        int before = events.authed.size();
        assertEquals(0, sdk.login(user));
        await("authenticated " + user, () -> events.authed.size() > before && sdk.isAuthed());
        return token;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; on timeout the assertion fails with the IM log appended.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what + "\n" + imLog(), System.currentTimeMillis() < end);
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    /** The IM log files' text. */
    public static String imLog() {
        StringBuilder sb = new StringBuilder();
        // listFiles gives null when the log folder is missing, which yields an empty string; a
        // subfolder fails readAllBytes and its exception text is appended instead.
        File[] files = new File(IMBaseHelper.getInstance().getLogPath()).listFiles();
        for (File file : null == files ? new File[0] : files) {
            try {
                sb.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                sb.append(e);
            }
        }
        return sb.toString();
    }

    /** Another device of user sends msg through the relay, as the core would. */
    public static JSONObject relay(String op, String user, String token, JSONObject msg) throws Exception {
        // This adds the credentials to the caller's own msg object.
        msg.put("appId", APP_ID).put("userId", user).put("token", token);
        HttpURLConnection conn = (HttpURLConnection) new URL(service().url() + "/relay/" + op).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(msg.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For HTTP error statuses HttpURLConnection.getInputStream throws, so a refused relay
        // fails the test.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The app's event listener: what it heard. */
    public static final class Events implements IMBridger.IMModuleEventListener {
        /**
         * Copy-on-write lists, because callbacks arrive on SDK threads while tests read.
         */
        public final List<String> authed = new CopyOnWriteArrayList<>();
        public final List<String> failed = new CopyOnWriteArrayList<>();
        public final List<String> expired = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that the test thread sees the count.
         */
        public volatile int tokenQueries;
        /** What the app does when the SDK asks it for a token. */
        public volatile Runnable onTokenQuery;

        @Override
        public void onIMAuthSucceed(String appid, String userId, long unreadCount) {
            // Entries look like "eve:0", user id then unread count.
            authed.add(userId + ":" + unreadCount);
        }

        @Override
        public void onIMAuthFailed(String appid, String userId, int err, int reason, boolean must) {
            failed.add(userId + ":" + err);
        }

        @Override
        public void onIMTokenExpired(String appid, String userId) {
            // Entries look like "app-100:dora", app id then user id.
            expired.add(appid + ":" + userId);
        }

        @Override
        public void onQueryIMToken() {
            tokenQueries++;
            if (null != onTokenQuery) {
                onTokenQuery.run();
            }
        }
    }

    /** A receive listener that keeps what it is given and filters the content "filter-me". */
    public static final class Inbox implements IMBridger.IMReceiveMessageListener {
        public final List<IMMsg> messages = new CopyOnWriteArrayList<>();
        public final List<String> filtered = new CopyOnWriteArrayList<>();

        @Override
        public boolean onIMReceiveMessageFilter(int origin, int cmdType, int subType, int flags, String fromID, String toID,
                                                String tid, byte[] body, int unreadCount, int msgContext, int msgObject, int msgType) {
            String content = new String(body, StandardCharsets.UTF_8);
            // Returning true marks the message as filtered; the tests expect such a message never
            // to reach onIMReceiveMessageHandler.
            if ("filter-me".equals(content)) {
                filtered.add(content);
                return true;
            }
            return false;
        }

        @Override
        public int onIMReceiveMessageHandler(String listenerName, IMMsg message, int unreadCount, int msgContext, int msgObject, int msgType) {
            messages.add(message);
            return 0;
        }
    }

    /** A send listener that keeps each callback. */
    public static final class Sent implements IMBridger.IMSendMessageListener {
        public final List<Object[]> results = new CopyOnWriteArrayList<>();

        @Override
        public void onIMSendMessageCallback(int code, String tid, IMMsg state, Object context) {
            // The order is code, tid, state, context; tests read index 0 as the code, index 2 as
            // the IMMsg and index 3 as the context.
            results.add(new Object[]{code, tid, state, context});
        }
    }
}
