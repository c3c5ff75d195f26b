/*
 * Drives one user's IM session on top of IMCore and IMDB. initialize keeps the config and must
 * come first. onUserLogin opens the store and hands the token to the core. A work loop then calls
 * handle over and over: under the object's lock, each pass refreshes the user data when the token
 * changes, fetches or applies the server config, runs the core and the store, and pulls unread
 * messages in batches. Logout clears the user under the same lock. Sends and chatroom calls check
 * the config and the user, then wrap the listener in a context whose tid joins the user id and a
 * shared counter.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The SDK's logic between LVIMSDK and the core: the user's session, the work loop's pass, and the
 * requests that go through the core. It joins IMBaseHelper's queries (IM config, unread messages,
 * message-monitor config) to the core.
 */
public final class IMLogic {
    /** Messages waiting on the server at authentication, still to be pulled with the unread query. */
    public volatile int mUnReadMsgTotal = 0;

    public static final int UNREAD_QUERY_COUNT = 100;
    public static final long UNREAD_RETRY_INTERVAL = 1000;
    public static final long LOOP_SLEEP_MS = 100;
    public static final long LOOP_PAUSE_MS = 10;

    private IMConfig mConfig;
    private String mUserID;
    private String mUserDataToken;
    /**
     * Time in ms before which no unread query starts; a failed query sets it 1 s ahead, and a
     * network change resets it to 0.
     */
    private long mUnReadRetryTime = 0;
    /**
     * One counter feeds both cmsgid and tid; it is seeded from the clock times 1000, so a clock of
     * 2,000 ms seeds 2,000,000 and the first id is 2,000,001.
     */
    private final AtomicLong mClientMsgID = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * Keeps the SDK's config and readies the database folder that the user's session needs.
     * Returns 0, -1 without a config, -2 when the database folder can't be made.
     */
    public int initialize(IMConfig config) {
        if (null == config) {
            return -1;
        }
        // The path is checked before the config is kept, so a failing path leaves any earlier
        // config in place.
        if (null == IMBaseHelper.getInstance().getCacheDataBasePath()) {
            return -2;
        }
        mConfig = config;
        return 0;
    }

    /**
     * Opens the user's local store, asks the app for a token when the core has none, and hands the
     * user data to the core. Returns 0, -1 without a user or config, -2 when the store fails.
     */
    public synchronized int onUserLogin(String userID, boolean isAutoLogin, String country) {
        if (TextUtils.isEmpty(userID) || null == mConfig) {
            return -1;
        }
        // The store is opened before mUserID is set, so a failed open leaves the previous user's
        // fields as they were.
        if (0 != IMDB.initialize(IMBaseHelper.getInstance().getCacheDataBasePath(), userID)) {
            return -2;
        }
        mUserID = userID;
        mUnReadMsgTotal = 0;
        IMCore.writeLogContent(true, "IM_USER_LOGIN(" + userID + "," + country + "," + isAutoLogin + ")");

        String token = IMCore.getIMToken(userID);
        // With no stored token the app is asked for one, and updateUserData still runs with the
        // empty token; handleUser later pushes the new token once IMCore.getIMToken returns it.
        if (TextUtils.isEmpty(token)) {
            IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
            if (null != listener) {
                listener.onQueryIMToken();
            }
        }
        updateUserData(token);
        return 0;
    }

    /**
     * Closes the user's session: the connection, the server config the user got and the local
     * store. It waits up to waitMs for the connection to close.
     */
    public int onUserLogout(long waitMs) {
        String userID;
        // Every field is cleared under the lock, so a handle pass running at the same time never
        // sees a half-cleared user.
        synchronized (this) {
            userID = mUserID;
            mUserID = null;
            mUserDataToken = null;
            mUnReadMsgTotal = 0;
            IMCore.disconnect(false);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();
            IMDB.release();
        }
        // The wait runs outside the lock so other synchronized calls can proceed; with waitMs 500
        // it polls every 10 ms until the core is disconnected or 500 ms have passed.
        long begin = System.currentTimeMillis();
        while (IMCore.isConnected() && System.currentTimeMillis() - begin < waitMs) {
            pause(LOOP_PAUSE_MS);
        }
        IMCore.writeLogContent(true, "IM_USER_LOGOUT(" + userID + ")");
        return 0;
    }

    /**
     * One pass of the work loop. netState is LVIMSDK's network sampling result; 0 means usable.
     */
    public void handle(int netState) {
        synchronized (this) {
            // Nothing is done while logged out or while the network isn't usable, but the loop
            // still pauses.
            if (0 == netState && null != mUserID) {
                handleUser(mUserID);
            }
        }
        // The pause comes after the lock is released, so logins and logouts can get in between
        // passes: 100 ms when the core asks to sleep, otherwise 10 ms.
        pause(IMCore.isRunLoopNeedSleep() ? LOOP_SLEEP_MS : LOOP_PAUSE_MS);
    }

    private void handleUser(final String userID) {
        String token = IMCore.getIMToken(userID);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // mUserDataToken remembers what the core last got, so a token that the app sets later is
        // pushed on the next pass.
        if (!token.equals(mUserDataToken)) {
            updateUserData(token);
        }

        // While the config is invalid and none has been fetched yet, a query starts and the pass
        // ends; once one is fetched it is applied, and a nonzero result also ends the pass, so the
        // core only runs with a config that applied.
        if (0 != IMCore.isInvalidServiceConfig()) {
            if (TextUtils.isEmpty(IMCore.getIMServerConfig(false))) {
                IMBaseHelper.getInstance().queryIMConfig(userID, token);
                return;
            }
            if (0 != IMCore.applyIMServerConfig()) {
                return;
            }
        }

        IMCore.handle();
        IMDB.handle();

        String monitorUrl = IMCore.getMessageMonitorConfigUrl();
        if (!TextUtils.isEmpty(monitorUrl)) {
            IMBaseHelper.getInstance().queryMessageMonitorConfig(monitorUrl);
        }

        if (IMCore.isAuthed() && mUnReadMsgTotal > 0 && System.currentTimeMillis() >= mUnReadRetryTime) {
            queryUnReadMessage(userID);
        }
    }

    private void queryUnReadMessage(final String userID) {
        // Batches hold at most 100 messages: with 250 waiting, the first query asks for 100.
        int count = Math.min(mUnReadMsgTotal, UNREAD_QUERY_COUNT);
        IMBaseHelper.getInstance().queryUnReadMessage(userID, "all", 0, 0, 0, count, new IMBaseHelper.IMQueryUnReadMessageListListener() {
            @Override
            public void onIMQueryUnReadMessageListCallback(int errorCode, int responseCode, String content) {
                int handled = -1;
                if (0 == errorCode && !TextUtils.isEmpty(content)) {
                    try {
                        handled = IMCore.handleHttpReceivedUnReadMessageList(content.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                IMCore.writeLogContent(true, "IM_QUERY_UNREAD_MESSAGE(" + userID + ") ECODE(" + errorCode + ") RCODE(" + responseCode + ") HANDLED(" + handled + ")");
                // A negative result delays the next try by 1 s, and 0 stops further queries. A
                // positive count is subtracted and the total never drops below 0: 250 less 100
                // leaves 150 for a later pass.
                if (handled < 0) {
                    mUnReadRetryTime = System.currentTimeMillis() + UNREAD_RETRY_INTERVAL;
                } else if (0 == handled) {
                    mUnReadMsgTotal = 0;
                } else {
                    mUnReadMsgTotal = Math.max(0, mUnReadMsgTotal - handled);
                }
            }
        });
    }

    private void updateUserData(String token) {
        int port = -1;
        String host = null;
        try {
            // Host and port come from the config query URL, and a URL without a port uses its
            // scheme's default, such as 443 for https; if parsing fails, host stays null and port
            // -1.
            URL url = new URL(IMBaseHelper.getInstance().getQueryIMConfigURL());
            host = url.getHost();
            port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mConfig comes from initialize; the token is recorded only after the core has been given
        // it.
        IMCore.updateUserData(token, port, true, host, mConfig.mIsDebugMode);
        mUserDataToken = token;
    }

    public void disconnect(boolean tryAutoRelink) {
        IMCore.disconnect(tryAutoRelink);
    }

    /**
     * Queries start again at once after a network change.
     */
    public void onNetworkStateChanged(int type, boolean available, int wifiStrengths, int mobileStrengths) {
        IMBaseHelper.getInstance().resetQueryState();
        mUnReadRetryTime = 0;
        IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED(" + type + "," + available + "," + wifiStrengths + "," + mobileStrengths + ")");
    }

    public boolean isConnected() {
        return IMCore.isConnected();
    }

    public boolean isAuthed() {
        return IMCore.isAuthed();
    }

    /**
     * Returns 0 once the core has the message, -1 for a null or invalid message, -2 for a kind that
     * can't be sent or is not valid for its kind, -3 for a kind that the config disables, -10
     * without a logged-in user, and the core's code less 100 when it refuses.
     */
    public int sendMessage(IMMsg msg, Object userData, IMBridger.IMSendMessageListener listener) {
        if (null == msg || msg.invalid()) {
            return -1;
        }
        boolean valid;
        boolean enabled;
        // The enable flag comes from the config switch for the message's kind, and event messages
        // are always enabled.
        if (msg.isChatroomMessage()) {
            valid = msg.isValidChatroomMessage();
            enabled = mConfig.mIsChatroomEnabled;
        } else if (msg.isPrivateMessage()) {
            valid = msg.isValidPrivateMessage();
            enabled = mConfig.mIsPrivateEnabled;
        } else if (msg.isGroupMessage()) {
            valid = msg.isValidGroupMessage();
            enabled = mConfig.mIsGroupEnabled;
        } else if (msg.isEventMessage()) {
            valid = msg.isValidEventMessage();
            enabled = true;
        } else {
            valid = false;
            enabled = false;
        }
        // Validity is checked before the switch and the user, so an invalid group message reports
        // -2 even when groups are off.
        if (!valid) {
            return -2;
        }
        if (!enabled) {
            return -3;
        }
        if (TextUtils.isEmpty(mUserID)) {
            return -10;
        }

        // cmsgid and the context's tid each take a number from the same counter, so with no other
        // caller in between, the tid's number is cmsgid + 1.
        msg.cmsgid = mClientMsgID.incrementAndGet();
        msg.ctime = System.currentTimeMillis();
        msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        IMBridger.IMSendMessageContext context = newContext(msg, userData, listener);
        // requestID carries the same tid as the context handed to the core.
        msg.requestID = context.tid;

        return coreResult(IMCore.sendMessage(msg.cmdType, msg.subType, msg.cmsgid, msg.toID, null, msg.msgContent,
                msg.extend1, msg.extend2, msg.extend3, msg.extend4, msg.extend5, msg.extend6, context));
    }

    public int createChatroom(String roomID, Object userData, IMBridger.IMSendMessageListener listener) {
        int ret = checkChatroom();
        // Config and user are checked before the context is made, so a refused call uses up no
        // counter number.
        return 0 != ret ? ret : coreResult(IMCore.createChatroom(roomID, newContext(null, userData, listener)));
    }

    public int joinChatroom(String roomID, Object userData, IMBridger.IMSendMessageListener listener) {
        int ret = checkChatroom();
        return 0 != ret ? ret : coreResult(IMCore.joinChatroom(roomID, newContext(null, userData, listener)));
    }

    public int leaveChatroom(String roomID, Object userData, IMBridger.IMSendMessageListener listener) {
        int ret = checkChatroom();
        return 0 != ret ? ret : coreResult(IMCore.leaveChatroom(roomID, newContext(null, userData, listener)));
    }

    private int checkChatroom() {
        if (!mConfig.mIsChatroomEnabled) {
            return -3;
        }
        if (TextUtils.isEmpty(mUserID)) {
            return -10;
        }
        return 0;
    }

    /** 0, or the core's refusal code less 100. */
    private static int coreResult(int ret) {
        // A core code of -3 becomes -103, which keeps negative core codes apart from this class's
        // own codes, -1 to -11.
        return 0 == ret ? 0 : ret - 100;
    }

    /**
     * The room that the core is in, or null when there is no valid room.
     */
    public IMRoomState getCurrentRoomState() {
        // A new object is built from the core's JSON on every call.
        IMRoomState state = new IMRoomState();
        state.fromJsonString(IMCore.getCurrentChatroomState());
        return state.isInvalid() ? null : state;
    }

    /**
     * Sends body, with the method added, to path through the core. The listener gets an IMMsg that
     * carries the response. Returns 0, -5 when the core has HTTP messages off, -10 without a user,
     * -11 for a body that is not JSON, or the core's code less 100.
     */
    public int sendHttpMessage(String path, String method, String body, int timeout, int mode, Object userData, IMBridger.IMSendMessageListener listener) {
        if (0 == LVIMSDK.isHttpMessageEnabled()) {
            return -5;
        }
        if (TextUtils.isEmpty(mUserID)) {
            return -10;
        }
        String request;
        try {
            // The method is put into the parsed body, replacing any "method" key it had: body
            // {"a":1} with method "GET" sends an object holding both a and method.
            JSONObject json = new JSONObject(body);
            json.put("method", method);
            request = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return -11;
        }

        // The context starts with an empty IMMsg and isHttpMessage set, unlike chat sends.
        IMBridger.IMSendMessageContext context = newContext(new IMMsg(), userData, listener);
        context.isHttpMessage = true;
        return coreResult(IMCore.sendHttpMessage(path, mUserID, request, mode, timeout, context));
    }

    private IMBridger.IMSendMessageContext newContext(IMMsg msg, Object userData, IMBridger.IMSendMessageListener listener) {
        IMBridger.IMSendMessageContext context = new IMBridger.IMSendMessageContext();
        context.msg = msg;
        context.listener = listener;
        context.context = userData;
        // tid is the user id, an underscore and the next counter value, such as "u1_2000002";
        // chatroom calls pass a null msg.
        context.tid = mUserID + "_" + mClientMsgID.incrementAndGet();
        return context;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again keeps it visible to the caller; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
