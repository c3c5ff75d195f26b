/*
 * Checks the return codes and callbacks that guard the SDK's main calls: sending, login, a refused
 * token, a config refresh pushed through the auth callback, and the filtering of received
 * messages. Each test starts a fresh SDK through start(), which wires the shared Events and Inbox
 * recorders as the event and global receive listeners, and tearDown closes whatever sdk holds.
 * Asynchronous outcomes are awaited by polling the recorders' lists through ImTestHost.await,
 * while synchronous guards are read straight from return values.
 */
package com.im.imlogic;

import static com.im.imlogic.ImTestHost.APP_ID;
import static com.im.imlogic.ImTestHost.await;
import static com.im.imlogic.ImTestHost.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules, branches and error paths that the SDK's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * Set by start() or directly by a test; null means nothing was started, so tearDown skips
     * closing.
     */
    private LVIMSDK sdk;
    /**
     * Recorder of SDK events; tests read its tokenQueries, failed and authed fields to see what
     * the SDK reported.
     */
    private final ImTestHost.Events events = new ImTestHost.Events();
    private final ImTestHost.Inbox inbox = new ImTestHost.Inbox();

    @After
    public void tearDown() {
        if (null != sdk) {
            ImTestHost.close(sdk);
        }
    }

    /**
     * Listeners are set right after initialization, so every event from login onward reaches the
     * recorders.
     */
    private LVIMSDK start() throws Exception {
        sdk = ImTestHost.initializedSdk();
        sdk.setEventListener(events);
        sdk.setGlobalReceiveMessageListener(inbox);
        return sdk;
    }

    @Test
    public void sendMessageChecksTheMessageItsKindAndTheState() throws Exception {
        IMMsg text = IMMsg.buildTextPrivateMessage("vic", "text", "hi", null, null, null, null, null);
        // An SDK that was never initialized refuses a well-formed message with -2, the same code
        // later used for unsupported kinds.
        sdk = ImTestHost.newSdk();
        assertEquals(-2, sdk.sendMessage(text, null, null));

        start();
        // After start, a null message and an empty IMMsg both give -1.
        assertEquals(-1, sdk.sendMessage(null, null, null));
        assertEquals(-1, sdk.sendMessage(new IMMsg(), null, null));
        IMMsg video = IMMsg.buildVideoPrivateMessage("vic", "video", "v.mp4", null, null, null, null, null);
        // A video with the ROOMDIY subtype and a text with the gateway command type are both
        // refused with -2 even though the SDK is initialized.
        video.subType = IMMsg.IM_SUBTYPE_ROOMDIY;
        assertEquals(-2, sdk.sendMessage(video, null, null));
        IMMsg gateway = IMMsg.buildTextPrivateMessage("vic", "text", "hi", null, null, null, null, null);
        gateway.cmdType = IMMsg.IM_CMDTYPE_GATEWAY;
        assertEquals(-2, sdk.sendMessage(gateway, null, null));
        // Turning private messaging off makes a private send return -3; turning chatrooms off does
        // the same for createChatRoom, and buildChatRoomMessage then returns null.
        sdk.setPrivateEnableState(false);
        assertEquals(-3, sdk.sendMessage(text, null, null));
        sdk.setChatroomEnableState(false);
        assertEquals(-3, sdk.createChatRoom("room-off", null, null));
        assertNull(IMMsg.buildChatRoomMessage("room-off", "", "x"));
    }

    @Test
    public void loginTakesOneUserAtATime() throws Exception {
        start();
        // An empty user id gives -1, and logout with nobody logged in still returns 0.
        assertEquals(-1, sdk.login(""));
        assertEquals(0, sdk.logout());
        assertEquals(0, sdk.login("walt"));
        // The successful login asked the listener for a token exactly once; a second user while
        // walt is logged in gives -6 and leaves walt as the user.
        assertEquals(1, events.tokenQueries);
        assertEquals(-6, sdk.login("xena"));
        assertEquals("walt", sdk.getUserID());
    }

    @Test
    public void aSendThatTheServiceRefusesFails() throws Exception {
        start();
        ImTestHost.login(sdk, events, "yuri");
        ImTestHost.Sent sent = new ImTestHost.Sent();
        // sendMessage returns 0 because the request was accepted locally; the refusal arrives
        // later through the Sent callback, whose first argument is the status 403 and whose third
        // is the message marked failed.
        assertEquals(0, sdk.sendMessage(IMMsg.buildGroupMessage(0, "g-closed", "text", "let me in", null, null, null), null, sent));
        await("refused", () -> !sent.results.isEmpty());
        assertEquals(403, sent.results.get(0)[0]);
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_FAILED, ((IMMsg) sent.results.get(0)[2]).send_state);
    }

    @Test
    public void aTokenThatTheRelayRefusesFailsTheAuthAndDropsTheToken() throws Exception {
        start();
        ImTestHost.login(sdk, events, "zoe");
        // After the service issues another token for zoe, the reconnect forced by disconnect(true)
        // is refused: the failure is reported as user:code, the stored token is removed and the
        // SDK stays disconnected.
        service().issueToken(APP_ID, "zoe");
        sdk.mLogic.disconnect(true);
        await("auth failed", () -> !events.failed.isEmpty());
        assertEquals("zoe:" + IMBridger.IM_AUTH_TOKEN_EXPIRED, events.failed.get(0));
        assertNull(IMCore.getIMToken("zoe"));
        assertFalse(sdk.isConnected());
    }

    @Test
    public void aConfigRefreshRequestQueriesTheConfigAgainAndReconnects() throws Exception {
        start();
        ImTestHost.login(sdk, events, "abe");
        // sendHttpMessage validates the URL before any request: text that is not a URL gives -10,
        // and a URL whose query has an empty name gives -12.
        assertEquals(-10, sdk.sendHttpMessage("not a url", "GET", null, null, 1000, 0, null, null));
        assertEquals(-12, sdk.sendHttpMessage("http://api.example/p?=x", "GET", null, null, 1000, 0, null, null));

        // An auth callback that reports success but carries the token-expired code acts as a
        // refresh request: the cached server config is dropped and the connection closed at once,
        // then the SDK queries the config again and authenticates a second time.
        IMBridger.onIMAuthCallback(IMBridger.IM_AUTH_SUCCESSED, IMBridger.IM_AUTH_TOKEN_EXPIRED, APP_ID, "abe", 0);
        assertNull(IMCore.getIMServerConfig(false));
        assertFalse(sdk.isConnected());
        assertEquals(1, events.authed.size());
        await("authenticated again", () -> events.authed.size() == 2 && sdk.isAuthed());
    }

    @Test
    public void receivedMessagesFollowTheListenerAndOwnerRules() throws Exception {
        start();
        byte[] body = "hey".getBytes(StandardCharsets.UTF_8);
        // With all other arguments equal, the filter returns true for an empty body and false for
        // a non-empty one.
        assertTrue(IMBridger.onIMFilterReceiveMessage(10, 10, 0, 0, "a", "b", "t", new byte[0], 0, 0, 0));
        assertFalse(IMBridger.onIMFilterReceiveMessage(10, 10, 0, 0, "a", "b", "t", body, 0, 0, 0));
        // The same received message gives -101, and -102 once mAppUserID is bob and bob is passed
        // in place of a.
        assertEquals(-101, IMBridger.onIMMessageReceived(20, 1, 20, 80, "a", "room", body, null, null, null, null, null, null, 1, 2, 3, 4, 5, 0, 0, 0));
        sdk.mConfig.mAppUserID = "bob";
        assertEquals(-102, IMBridger.onIMMessageReceived(20, 1, 20, 80, "bob", "room", body, null, null, null, null, null, null, 1, 2, 3, 4, 5, 0, 0, 0));

        // After onUserLogin(bob), the dispatcher delivers the event message only when the owner
        // passed is bob; the copy for carl never reaches the inbox.
        IMMessageDispatcher.getInstance().onUserLogin("bob");
        IMMsg msg = new IMMsg();
        msg.cmdType = IMMsg.IM_CMDTYPE_EVENT;
        msg.subType = 0;
        IMMessageDispatcher.getInstance().dispatchReceiveMessageNow("carl", msg, 0, 0, 0, inbox);
        assertTrue(inbox.messages.isEmpty());
        IMMessageDispatcher.getInstance().dispatchReceiveMessageNow("bob", msg, 0, 0, 0, inbox);
        assertEquals(1, inbox.messages.size());

        // With the global listener cleared, the bridge returns -100 for an incoming message.
        IMBridger.setGlobalReceiveMessageListener(null);
        assertEquals(-100, IMBridger.onIMMessageReceived(10, 1, 10, 0, "a", "bob", body, null, null, null, null, null, null, 1, 2, 3, 4, 5, 0, 0, 0));
    }
}
