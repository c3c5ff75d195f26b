/*
 * Runs a whole app flow against a replacement IM service from ImTestHost under Robolectric. It
 * registers an app and a two-member group, initialises the SDK, then logs alice in and out, then
 * bob. Login, sends and remote queries finish asynchronously, so each step waits with
 * ImTestHost.await on counters and lists that the SDK's callbacks fill. Results are printed, not
 * asserted, so the run shows the calls in use.
 */
package com.im.example;

import static com.im.imlogic.ImTestHost.await;

import android.app.Application;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;
import com.im.imlogic.ImTestHost;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.LVIMSession;
import com.im.imlogic.LVPushContent;
import com.im.stubs.IMServiceReplacement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, and no more: an app that initialises the SDK, logs two users in one after the
 * other, sends and receives messages, and lists its sessions and history. Start it with
 * mvn -B -q test -Dtest=ImExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {
    static final String APP_ID = "example-app";
    static final String CODE = "example-project";

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        // The IM service (its replacement) and the device's validated Wi-Fi network.
        IMServiceReplacement service = ImTestHost.service();
        service.addApp(APP_ID, "example-release-key", "example-debug-key");
        // Both users join group "team" before any login, so alice's group message has members to
        // reach.
        service.addGroupMember("team", "alice");
        service.addGroupMember("team", "bob");
        ImTestHost.newSdk();
        Application app = RuntimeEnvironment.getApplication();

        LVIMSDK sdk = LVIMSDK.sharedInstance();
        sdk.setDebugEnableState(true);
        // The config passed in is encrypted by the service for this code and app id; the return
        // code is only printed.
        print("initWithAppId -> " + sdk.initWithAppId(app, CODE, service.encryptedConfig(CODE, APP_ID)));

        AtomicInteger authed = new AtomicInteger();
        // onQueryIMToken is what IMLogic.onUserLogin calls when the core holds no token. The
        // example answers with a debug token and setIMToken, and the next pass of the work loop
        // hands that token to the core.
        sdk.setEventListener(new IMBridger.IMModuleEventListener() {
            @Override
            public void onIMAuthSucceed(String appid, String userId, long unreadCount) {
                print("onIMAuthSucceed(" + appid + ", " + userId + ", unread " + unreadCount + ")");
                // Counts successful authentications; the waits below expect 1 after alice and 2
                // after bob.
                authed.incrementAndGet();
            }

            @Override
            public void onIMAuthFailed(String appid, String userId, int err, int reason, boolean must) {
                print("onIMAuthFailed(" + userId + ", " + err + ")");
            }

            @Override
            public void onIMTokenExpired(String appid, String userId) {
                print("onIMTokenExpired(" + userId + ")");
            }

            @Override
            public void onQueryIMToken() {
                // The user id is read before the asynchronous request, so the token goes to the
                // user who was asked about even if the reply comes late.
                final String user = sdk.getUserID();
                print("onQueryIMToken: requesting a debug token for " + user);
                sdk.requestDebugToken(new LVIMSDK.RequestDebugTokenListener() {
                    @Override
                    public void onSucceed(String token) {
                        print("requestDebugToken -> " + token);
                        sdk.setIMToken(token, user);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        print("requestDebugToken failed: " + e);
                    }
                });
            }
        });
        IMBridger.IMReceiveMessageListener receiver = new IMBridger.IMReceiveMessageListener() {
            @Override
            public boolean onIMReceiveMessageFilter(int origin, int cmdType, int subType, int flags, String fromID, String toID,
                                                    String tid, byte[] body, int unreadCount, int msgContext, int msgObject, int msgType) {
                return false;
            }

            @Override
            public int onIMReceiveMessageHandler(String listenerName, IMMsg message, int unreadCount, int msgContext, int msgObject, int msgType) {
                print(listenerName + " received from " + message.fromID + " to " + message.toID + ": \"" + message.getMsgContent()
                        + "\" (cmdType " + message.cmdType + ", msgId " + message.smsgid + ")");
                return 0;
            }
        };
        sdk.setGlobalReceiveMessageListener(receiver);
        sdk.setChatroomReceiveMessageListener(receiver);
        List<String> answers = new ArrayList<>();
        // Each answer records its userData string; the list is locked because the callbacks and
        // await's checks may run on different threads.
        IMBridger.IMSendMessageListener sent = (code, tid, msg, context) -> {
            print(context + " -> code " + code + (null == msg ? "" : ", msgId " + msg.smsgid + ", state " + msg.send_state));
            synchronized (answers) {
                answers.add(String.valueOf(context));
            }
        };

        // alice sends to bob, to the group, and to a chat room that she creates.
        print("login alice -> " + sdk.login("alice"));
        await("alice authenticated", () -> 1 == authed.get());
        print("createChatRoom -> " + sdk.createChatRoom("lobby", "createChatRoom(lobby)", sent));
        print("sendMessage -> " + sdk.sendMessage(IMMsg.buildTextPrivateMessage("bob", "text", "Hi Bob!",
                new LVPushContent("alice", "Hi Bob!"), null, null, null, "alice"), "private to bob", sent));
        print("sendMessage -> " + sdk.sendMessage(IMMsg.buildGroupMessage(IMMsg.IM_SUBTYPE_TEXT, "team", "text", "Hello team",
                null, null, null), "group to team", sent));
        print("sendMessage -> " + sdk.sendMessage(IMMsg.buildChatRoomMessage("lobby", "text", "Anyone in the lobby?"), "room to lobby", sent));
        // Four answers: the room creation and the three sends.
        await("alice's answers", () -> answers.size() == 4);
        print("logout alice -> " + sdk.logout());

        // bob receives what alice sent while he was away, answers, and looks at his lists.
        print("login bob -> " + sdk.login("bob"));
        await("bob authenticated", () -> 2 == authed.get());
        print("joinChatRoom -> " + sdk.joinChatRoom("lobby", "joinChatRoom(lobby)", sent));
        print("sendMessage -> " + sdk.sendMessage(IMMsg.buildTextPrivateMessage("alice", "text", "Hi Alice!",
                null, null, null, null, null), "private to alice", sent));
        // Six answers in all: alice's four, then bob's join and his message.
        await("bob's answers", () -> answers.size() == 6);
        // Each call builds a new state from the core and gives null without a valid room, so this
        // line relies on the join having taken effect.
        print("current room: " + sdk.getCurrentRoomState().mRoomID + " state " + sdk.getCurrentRoomState().mRoomState);

        List<String> remote = new ArrayList<>();
        // Remote queries answer through a callback; remote gains one entry per finished query,
        // which the waits count.
        sdk.queryRemoteSessionList(1, 10, (errcode, http, body, msgs) -> {
            for (IMMsg msg : msgs) {
                print("remote session: " + msg.fromID + " -> " + msg.toID + " \"" + msg.getMsgContent() + "\"");
            }
            remote.add("sessions");
        });
        await("remote sessions", () -> remote.size() == 1);
        sdk.queryRemoteSessionMessage("alice", 0, 10, (errcode, http, body, msgs) -> {
            for (IMMsg msg : msgs) {
                print("remote history with alice: " + msg.fromID + ": \"" + msg.getMsgContent() + "\"");
            }
            remote.add("history");
        });
        await("remote history", () -> remote.size() == 2);

        List<LVIMSession> sessions = new ArrayList<>();
        // The local lists come from bob's store and fill the list passed in; only the return code
        // is printed.
        print("querySessionList -> " + sdk.querySessionList(sessions));
        for (LVIMSession session : sessions) {
            print("local session: last \"" + session.getLastMsg().getMsgContent() + "\", unread " + session.getUnreadCount());
        }
        List<IMMsg> history = new ArrayList<>();
        print("queryLocalPrivateHistoryMessage -> " + sdk.queryLocalPrivateHistoryMessage("alice", 0, 10, true, history));
        for (IMMsg msg : history) {
            print("local history with alice: " + msg.fromID + ": \"" + msg.getMsgContent() + "\" " + msg.send_state);
        }
        print("logout bob -> " + sdk.logout());
        // release ends the SDK after the last logout.
        sdk.release();
        print("released");
    }
}
