/*
 * Exercises each SDK feature through LVIMSDK's public calls against the shared service
 * replacement, as an app would. start() builds an initialized SDK and installs the event, global
 * and chat-room listeners, and tearDown logs out and releases it. Tests then log in as named
 * users, act, and poll the recording lists with await until the SDK's threads have answered. The
 * service lives for the whole JVM, so each test uses its own user names and room ids to keep
 * server state apart. relay lets another user's device send to the logged-in user.
 */
package com.im.imlogic;

import static com.im.imlogic.ImTestHost.APP_ID;
import static com.im.imlogic.ImTestHost.await;
import static com.im.imlogic.ImTestHost.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.im.imcore.IMBridger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each SDK feature, from LVIMSDK as an app calls it, against the IM service's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SdkFeaturesTest {
    /**
     * Set by start() or by a test, then closed in tearDown.
     */
    private LVIMSDK sdk;
    /**
     * JUnit builds a new test instance for each method, so these recorders start empty in every
     * test. roomInbox receives only chat-room messages.
     */
    private final ImTestHost.Events events = new ImTestHost.Events();
    private final ImTestHost.Inbox inbox = new ImTestHost.Inbox();
    private final ImTestHost.Inbox roomInbox = new ImTestHost.Inbox();

    @After
    public void tearDown() {
        // sdk stays null when a test fails before creating one.
        if (null != sdk) {
            ImTestHost.close(sdk);
        }
    }

    private LVIMSDK start() throws Exception {
        sdk = ImTestHost.initializedSdk();
        // Listeners are installed after initialization, on the SDK the test will use.
        sdk.setEventListener(events);
        sdk.setGlobalReceiveMessageListener(inbox);
        sdk.setChatroomReceiveMessageListener(roomInbox);
        return sdk;
    }

    /**
     * These are the meta-data keys that initialize reads for the app id and the two keys.
     */
    private static Bundle metaData(String appId, String release, String debug) {
        Bundle bundle = new Bundle();
        bundle.putString("com.lmim.config.APPID", appId);
        bundle.putString("com.lmim.config.APPKEY_RELEASE", release);
        bundle.putString("com.lmim.config.APPKEY_DEBUG", debug);
        return bundle;
    }

    @Test
    public void initializeFromMetaDataStartsTheThreadsAndReleaseStopsThem() throws Exception {
        ImTestHost.putMetaData(metaData(APP_ID, null, ImTestHost.DEBUG_KEY));
        sdk = ImTestHost.newSdk();
        // With the release key missing, initialize returns -5 even though a debug key is present.
        assertEquals(-5, sdk.initialize(ImTestHost.app()));

        ImTestHost.putMetaData(metaData(APP_ID, ImTestHost.RELEASE_KEY, ImTestHost.DEBUG_KEY));
        sdk = ImTestHost.newSdk();
        assertEquals(0, sdk.initialize(ImTestHost.app()));
        // With debug not enabled, the release key is the one chosen; compare the debug case in the
        // next test.
        assertEquals(ImTestHost.RELEASE_KEY, sdk.getAppKEY());
        assertTrue(sdk.mWorkThread.isAlive());
        // The dispatcher may still be starting when initialize returns, so either state passes.
        assertTrue(IMMessageDispatcher.getInstance().isStarting() || IMMessageDispatcher.getInstance().isStarted());

        // Once both loops have ended, the work loop and the dispatcher start again.
        assertEquals(0, sdk.stop(6000));
        assertFalse(IMMessageDispatcher.getInstance().isStarted());
        assertEquals(0, sdk.start());
        assertTrue(sdk.mWorkThread.isAlive());
        assertTrue(IMMessageDispatcher.getInstance().isStarting() || IMMessageDispatcher.getInstance().isStarted());

        // A release in the loop's first seconds still waits for it to end.
        Thread work = sdk.mWorkThread;
        sdk.release();
        assertNull(sdk.mWorkThread);
        // Waits up to 4 s for the old loop to finish.
        work.join(4000);
        assertFalse(work.isAlive());
        assertEquals(0, sdk.mWorkState.get());
        assertFalse(IMMessageDispatcher.getInstance().isStarted());
        // After release the config is gone and initialize returns -1.
        assertNull(sdk.getConfig());
        assertEquals(-1, sdk.initialize(ImTestHost.app()));
    }

    @Test
    public void loginWithADebugTokenAuthenticatesAndAnUnknownTokenExpires() throws Exception {
        ImTestHost.putMetaData(metaData(APP_ID, ImTestHost.RELEASE_KEY, ImTestHost.DEBUG_KEY));
        sdk = ImTestHost.newSdk();
        // Enabling debug before initialize makes getAppKEY return the debug key.
        sdk.setDebugEnableState(true);
        sdk.setEventListener(events);
        assertEquals(0, sdk.initialize(ImTestHost.app()));
        assertEquals(ImTestHost.DEBUG_KEY, sdk.getAppKEY());

        // An unknown token must produce an onIMTokenExpired event, not an authentication.
        sdk.setIMToken("not-a-token", "dora");
        assertEquals(0, sdk.login("dora"));
        await("token expired", () -> !events.expired.isEmpty());
        assertEquals(APP_ID + ":dora", events.expired.get(0));
        assertFalse(sdk.isAuthed());
        assertEquals(0, sdk.logout());

        List<String> token = new CopyOnWriteArrayList<>();
        // Logging in without a token makes the SDK ask the app. The app fetches a debug token and
        // sets it for the user being logged in, and exactly one query is expected.
        events.onTokenQuery = () -> sdk.requestDebugToken(new LVIMSDK.RequestDebugTokenListener() {
            @Override
            public void onSucceed(String t) {
                token.add(t);
                sdk.setIMToken(t, sdk.getUserID());
            }

            @Override
            public void onFailed(Exception e) {
                token.add("failed: " + e);
            }
        });
        assertEquals(0, sdk.login("eve"));
        await("authenticated", () -> sdk.isAuthed() && sdk.isConnected());
        // "eve:0" means a new user authenticates with no unread messages.
        assertEquals("eve:0", events.authed.get(0));
        assertEquals(1, events.tokenQueries);

        assertEquals(0, sdk.logout());
        assertFalse(sdk.isConnected());
        assertNull(sdk.getUserID());
    }

    @Test
    public void uploadPushTokenIsAcceptedAndLogoutReportsIt() throws Exception {
        start();
        // Before login the upload is refused with -1.
        assertEquals(-1, sdk.uploadPushToken("reg-1", (code, msg) -> { }));
        ImTestHost.login(sdk, events, "erin");
        List<Integer> codes = new CopyOnWriteArrayList<>();
        assertEquals(0, sdk.uploadPushToken("reg-1", (code, msg) -> codes.add(code)));
        await("push token answer", () -> !codes.isEmpty());
        assertEquals(0, (int) codes.get(0));

        sdk.logout();
        // Waits for at least two push reports, one of which has action "2" for erin.
        await("logout report", () -> service().pushReports().size() >= 2
                && service().pushReports().stream().anyMatch(r -> "2".equals(r.get("action")) && "erin".equals(r.get("openid"))));
    }

    @Test
    public void sendMessagesOfEachKindGetTheServersIds() throws Exception {
        start();
        IMMsg text = IMMsg.buildTextPrivateMessage("frank", "text", "hello frank", new LVPushContent("New message", "hello"), null, null, null, "Title");
        // Before login the send is refused with -10. The same text message is sent again after
        // login.
        assertEquals(-10, sdk.sendMessage(text, null, new ImTestHost.Sent()));

        ImTestHost.login(sdk, events, "gina");
        // gina is added to g-1 on the service so that the group send is accepted.
        service().addGroupMember("g-1", "gina");
        ImTestHost.Sent sent = new ImTestHost.Sent();
        // The room must exist before a room message; its callback is cleared so that results hold
        // only the four sends.
        assertEquals(0, sdk.createChatRoom("room-send", null, sent));
        await("room created", () -> sent.results.size() == 1);
        sent.results.clear();
        List<IMMsg> msgs = new ArrayList<>();
        msgs.add(text);
        msgs.add(IMMsg.buildGroupMessage(IMMsg.IM_SUBTYPE_TEXT, "g-1", "text", "hello group", null, null, null));
        msgs.add(IMMsg.buildEventMessage("frank", "lv.event.friend", "added", null, null, null, null, null));
        msgs.add(IMMsg.buildChatRoomMessage("room-send", "text", "hello room"));
        for (IMMsg msg : msgs) {
            // All four use the same listener and the context "ctx", which must come back
            // unchanged.
            assertEquals(0, sdk.sendMessage(msg, "ctx", sent));
        }
        await("send callbacks", () -> sent.results.size() == msgs.size());
        for (Object[] result : sent.results) {
            IMMsg msg = (IMMsg) result[2];
            assertEquals(0, result[0]);
            assertEquals("ctx", result[3]);
            // Each returned IMMsg carries a server id above 0, the sent-unread state and gina as
            // sender.
            assertTrue(msg.smsgid > 0);
            assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD, msg.send_state);
            assertEquals("gina", msg.fromID);
        }
        // The push content built into the message must include the title "New message" passed in.
        assertTrue(text.getPushContent().contains("New message"));
    }

    private static IMMsg text(String to, String content) {
        return IMMsg.buildTextPrivateMessage(to, "text", content, null, null, null, null, null);
    }

    private void sendAndWait(IMMsg msg) throws Exception {
        // A new Sent for each call, so result 0 is this message's callback.
        ImTestHost.Sent sent = new ImTestHost.Sent();
        assertEquals(0, sdk.sendMessage(msg, null, sent));
        await("sent " + msg.getMsgContent(), () -> !sent.results.isEmpty());
        assertEquals(0, sent.results.get(0)[0]);
    }

    @Test
    public void messagesReachTheirListenersWhetherQueuedOrLive() throws Exception {
        start();
        ImTestHost.login(sdk, events, "hank");
        // hank sends while ivy is offline, so the service must queue the message.
        sendAndWait(text("ivy", "while you were away"));
        sdk.logout();

        ImTestHost.login(sdk, events, "ivy");
        // ivy's latest authentication must count the one queued message as unread; the entry is
        // shown if the check fails.
        assertTrue(events.authed.get(events.authed.size() - 1), events.authed.get(events.authed.size() - 1).endsWith(":1"));
        await("queued message", () -> inbox.messages.size() == 1);
        IMMsg away = inbox.messages.get(0);
        assertEquals("hank", away.fromID);
        assertEquals("while you were away", away.getMsgContent());
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD, away.send_state);

        String hankToken = service().issueToken(APP_ID, "hank");
        // The "filter-me" message is taken by Inbox's filter, so only "live" adds to messages and
        // filtered holds one entry.
        ImTestHost.relay("send", "hank", hankToken, new JSONObject().put("type", IMMsg.IM_CMDTYPE_PRIVATE).put("subType", IMMsg.IM_SUBTYPE_TEXT).put("to", "ivy")
                .put("content", "filter-me").put("extend1", "text"));
        ImTestHost.relay("send", "hank", hankToken, new JSONObject().put("type", IMMsg.IM_CMDTYPE_PRIVATE).put("subType", IMMsg.IM_SUBTYPE_TEXT).put("to", "ivy")
                .put("content", "live").put("extend1", "text"));
        await("live message", () -> inbox.messages.size() == 2);
        assertEquals("live", inbox.messages.get(1).getMsgContent());
        assertEquals(1, inbox.filtered.size());

        // hank creates the room through the relay, and ivy joins it through the SDK.
        ImTestHost.relay("room", "hank", hankToken, new JSONObject().put("op", "create").put("rid", "room-live"));
        ImTestHost.Sent joined = new ImTestHost.Sent();
        assertEquals(0, sdk.joinChatRoom("room-live", null, joined));
        await("joined", () -> !joined.results.isEmpty());
        ImTestHost.relay("send", "hank", hankToken, new JSONObject().put("type", IMMsg.IM_CMDTYPE_ROOM).put("subType", IMMsg.IM_SUBTYPE_ROOMDIY).put("to", "room-live")
                .put("content", "room talk").put("extend1", "text"));
        await("room message", () -> roomInbox.messages.size() == 1);
        assertEquals("room talk", roomInbox.messages.get(0).getMsgContent());
        // The room message went only to the chat-room listener, so the global inbox still holds 2.
        assertEquals(2, inbox.messages.size());
    }

    @Test
    public void systemMessagesPullTheLogAndRunTheDebugger() throws Exception {
        start();
        ImTestHost.login(sdk, events, "jack");
        // The pull-log system message names "s3" and points the report back to the service's
        // /log/report endpoint.
        service().sendSystemMessage("jack", IMMsg.IM_SUBTYPE_PULL_LOG,
                new JSONObject().put("ultype", "s3").put("rpurl", service().url() + "/log/report").toString());
        await("log report", () -> service().logReports().stream().anyMatch(r -> "jack".equals(r.get("appUid"))));
        String dlUrl = service().logReports().stream().filter(r -> "jack".equals(r.get("appUid"))).findFirst().get().get("dlUrl");
        // The last path segment of dlUrl names the uploaded file; 'P' 'K' opens every zip file.
        byte[] zip = service().file(dlUrl.substring(dlUrl.lastIndexOf('/') + 1));
        assertTrue(zip.length > 0 && zip[0] == 'P' && zip[1] == 'K');

        service().sendSystemMessage("jack", IMMsg.IM_SUBTYPE_DEBUG, "{\"note\":\"check\"}");
        // The debug message is only written to the IM log and must not reach the inbox.
        await("debug message logged", () -> ImTestHost.imLog().contains("IM_DEBUG_MESSAGE FROM(system)"));
        assertTrue(inbox.messages.isEmpty());
    }

    @Test
    public void chatRoomsAnswerThroughTheListenerAndTheStateFollows() throws Exception {
        start();
        ImTestHost.login(sdk, events, "kate");
        ImTestHost.Sent sent = new ImTestHost.Sent();
        assertEquals(0, sdk.createChatRoom("room-k", "create", sent));
        await("created", () -> sent.results.size() == 1);
        assertEquals(0, sent.results.get(0)[0]);
        assertTrue(sdk.getCurrentRoomState().isCreated());

        assertEquals(0, sdk.joinChatRoom("room-none", "join", sent));
        await("join refused", () -> sent.results.size() == 2);
        // Joining a missing room still returns 0; the refusal arrives as 404 in the callback, and
        // the current room stays room-k.
        assertEquals(404, sent.results.get(1)[0]);
        assertEquals("room-k", sdk.getCurrentRoomState().mRoomID);

        assertEquals(0, sdk.leaveChatRoom("room-k", "leave", sent));
        await("left", () -> sent.results.size() == 3);
        assertEquals(0, sent.results.get(2)[0]);
        // The context "leave" given to leaveChatRoom comes back as element 3.
        assertEquals("leave", sent.results.get(2)[3]);
        assertTrue(sdk.getCurrentRoomState().isLeaved());
    }

    @Test
    public void remoteSessionListAndHistoryHoldTheSentMessages() throws Exception {
        start();
        ImTestHost.login(sdk, events, "liam");
        sendAndWait(text("mia", "first"));
        sendAndWait(text("mia", "second"));
        // Three sends to two peers give two sessions.
        sendAndWait(text("noah", "other"));

        List<List<IMMsg>> sessions = new CopyOnWriteArrayList<>();
        assertEquals(0, sdk.queryRemoteSessionList(1, 10, (errcode, http, body, list) -> sessions.add(list)));
        await("sessions", () -> !sessions.isEmpty());
        // Sessions come newest first, each with its last message: noah's "other", then mia's
        // "second".
        assertEquals(2, sessions.get(0).size());
        assertEquals("other", sessions.get(0).get(0).getMsgContent());
        assertEquals("second", sessions.get(0).get(1).getMsgContent());

        List<List<IMMsg>> history = new CopyOnWriteArrayList<>();
        assertEquals(0, sdk.queryRemoteSessionMessage("mia", 0, 10, (errcode, http, body, list) -> history.add(list)));
        await("history", () -> !history.isEmpty());
        // mia's history comes oldest first, and each message is addressed to mia.
        assertEquals(2, history.get(0).size());
        assertEquals("first", history.get(0).get(0).getMsgContent());
        assertEquals("mia", history.get(0).get(1).toID);
    }

    @Test
    public void localStoreKeepsSentAndReceivedMessagesBySession() throws Exception {
        start();
        ImTestHost.login(sdk, events, "olga");
        sendAndWait(text("pete", "to pete"));
        String peteToken = service().issueToken(APP_ID, "pete");
        // pete sends two messages to olga through the relay, after olga's one to pete.
        for (String content : new String[]{"from pete 1", "from pete 2"}) {
            ImTestHost.relay("send", "pete", peteToken, new JSONObject().put("type", IMMsg.IM_CMDTYPE_PRIVATE).put("subType", IMMsg.IM_SUBTYPE_TEXT).put("to", "olga")
                    .put("content", content).put("extend1", "text"));
        }
        await("received", () -> inbox.messages.size() == 2);
        sendAndWait(text("quinn", "to quinn"));

        List<IMMsg> history = new ArrayList<>();
        // pete's session holds olga's one message and pete's two, oldest first when the fourth
        // argument is true.
        assertEquals(3, sdk.queryLocalPrivateHistoryMessage("pete", 0, 10, true, history));
        assertEquals("to pete", history.get(0).getMsgContent());
        assertEquals("from pete 2", history.get(2).getMsgContent());
        assertTrue(history.get(0).isPrivateMessage());

        List<LVIMSession> sessions = new ArrayList<>();
        // quinn's session is newest, so it comes first; pete's two received messages are the only
        // unread ones.
        assertEquals(2, sdk.querySessionList(sessions));
        assertEquals("to quinn", sessions.get(0).getLastMsg().getMsgContent());
        assertEquals(2, sessions.get(1).getUnreadCount());
        assertEquals(2, sdk.queryUnReadMessageNum());

        // Marking read by the stime of pete's first message clears exactly that one.
        assertEquals(1, sdk.updatePrivateMsgAsReadByStime("pete", inbox.messages.get(0).stime));
        assertEquals(1, sdk.queryUnReadMessageNum());
        assertEquals(1, sdk.clearPrivateSessionUnreadMsg("pete"));
        assertEquals(0, sdk.queryUnReadMessageNum());

        assertEquals(0, sdk.setPrivateDBStorageMax(2));
        history.clear();
        // With the limit at 2, pete's session keeps 1 message; with quinn's 1 that makes 2.
        assertEquals(1, sdk.queryLocalPrivateHistoryMessage("pete", 0, 10, true, history));
        assertEquals(1, sdk.deleteLocalPrivateHistoryMessage("quinn"));
        sessions.clear();
        assertEquals(1, sdk.querySessionList(sessions));
    }

    @Test
    public void httpMessageIsAnsweredFromTheRequest() throws Exception {
        start();
        ImTestHost.Sent sent = new ImTestHost.Sent();
        // Before login the HTTP send is refused with -4.
        assertEquals(-4, sdk.sendHttpMessage("http://api.example/x", "GET", null, null, 5000, 0, null, sent));
        ImTestHost.login(sdk, events, "rita");
        Map<String, String> params = new HashMap<>();
        params.put("b", "two");
        // The service echoes the request: the query a=1%202 comes back decoded as "1 2", and b
        // arrives beside it.
        assertEquals(0, sdk.sendHttpMessage("http://api.example/v1/echo?a=1%202", "POST", params,
                Collections.singletonMap("X-Trace", "t-1"), 5000, 0, "ud", sent));
        await("http answer", () -> !sent.results.isEmpty());
        assertEquals(0, sent.results.get(0)[0]);
        IMMsg answer = (IMMsg) sent.results.get(0)[2];
        assertEquals(200, answer.serviceResponseCode);
        JSONObject body = new JSONObject(answer.responseContent);
        assertEquals("/v1/echo", body.getString("path"));
        assertEquals("POST", body.getString("method"));
        assertEquals("1 2", body.getJSONObject("params").getString("a"));
        assertEquals("two", body.getJSONObject("params").getString("b"));
        assertEquals("t-1", body.getJSONObject("header").getString("X-Trace"));
        assertEquals("127.0.0.1", body.getJSONObject("header").getString("Clientip"));
        assertEquals("rita", body.getString("user"));
    }

    @Test
    public void monitoringHearsConnectionStatesRequestsAndWritesTheLog() throws Exception {
        start();
        List<Long> states = new CopyOnWriteArrayList<>();
        List<Map<String, String>> messageStates = new CopyOnWriteArrayList<>();
        // The report listener is set before login so that connection states during login are
        // heard.
        sdk.setReportListener(new IMBridger.IMReportListener() {
            @Override
            public void onIMReportConnectState(IMBridger.IMReportConnState state) {
                states.add(state.connstate);
            }

            @Override
            public void onIMReportMessageState(Map<String, String> state) {
                messageStates.add(state);
            }
        });
        List<String> requests = new CopyOnWriteArrayList<>();
        // Each request is recorded as its URL followed by its success flag.
        IMBaseHelper.getInstance().setIMRequestStatListener((url, ok, duration, req, rsp, code, log, th) -> requests.add(url + " " + ok));
        ImTestHost.login(sdk, events, "sam");
        // The recorded states must include 3 after login; the list is printed if they do not.
        assertTrue(states.toString(), states.contains(3L));
        assertTrue(requests.toString(), requests.contains(service().url() + "/api/rest/login true"));

        await("monitor config", () -> requests.stream().anyMatch(r -> r.contains("/monitor/config")));
        // Each poll sends one more message until a message-state report arrives. Exceptions are
        // rethrown as AssertionError because BooleanSupplier cannot throw checked exceptions.
        await("applied", () -> {
            try {
                sendAndWait(text("tom", "watched"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !messageStates.isEmpty();
        });
        assertEquals("IM_SEND_MESSAGE", messageStates.get(0).get("rname"));
        // The send report must not carry an rurl key.
        assertFalse(messageStates.get(0).containsKey("rurl"));

        String log = ImTestHost.imLog();
        // The IM log must open with the IM_INIT_UTC line.
        assertTrue(log.startsWith("IM_INIT_UTC "));
        assertTrue(log.contains("IM_INIT_APPID " + APP_ID));
        assertTrue(log.contains("IM_QUERY_CONFIG_SUCCESSED"));
        assertTrue(log.contains("IM_USER_LOGIN(sam"));
    }

    @Test
    public void losingAndRegainingTheNetworkReconnects() throws Exception {
        start();
        ImTestHost.login(sdk, events, "uma");
        // Dropping validation on the active network must disconnect the SDK, and restoring it must
        // bring a second authentication without a new login call.
        ImTestHost.setWifi(false);
        await("dropped", () -> !sdk.isConnected());
        ImTestHost.setWifi(true);
        await("authenticated again", () -> events.authed.size() == 2 && sdk.isAuthed());
    }
}
