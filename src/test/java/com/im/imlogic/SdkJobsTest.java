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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each SDK job, from LVIMSDK as an app calls it, against the IM service's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private LVIMSDK sdk;
    private final ImTestHost.Events events = new ImTestHost.Events();
    private final ImTestHost.Inbox inbox = new ImTestHost.Inbox();
    private final ImTestHost.Inbox roomInbox = new ImTestHost.Inbox();

    @After
    public void tearDown() {
        if (null != sdk) {
            ImTestHost.close(sdk);
        }
    }

    private LVIMSDK start() throws Exception {
        sdk = ImTestHost.initializedSdk();
        sdk.setEventListener(events);
        sdk.setGlobalReceiveMessageListener(inbox);
        sdk.setChatroomReceiveMessageListener(roomInbox);
        return sdk;
    }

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
        assertEquals(-5, sdk.initialize(ImTestHost.app()));

        ImTestHost.putMetaData(metaData(APP_ID, ImTestHost.RELEASE_KEY, ImTestHost.DEBUG_KEY));
        sdk = ImTestHost.newSdk();
        assertEquals(0, sdk.initialize(ImTestHost.app()));
        assertEquals(ImTestHost.RELEASE_KEY, sdk.getAppKEY());
        assertTrue(sdk.mWorkThread.isAlive());
        assertTrue(IMMessageDispatcher.getInstance().isStarting() || IMMessageDispatcher.getInstance().isStarted());

        Thread work = sdk.mWorkThread;
        sdk.release();
        work.join(4000);
        assertFalse(work.isAlive());
        assertEquals(0, sdk.mWorkState.get());
        assertFalse(IMMessageDispatcher.getInstance().isStarted());
        assertNull(sdk.getConfig());
    }

    @Test
    public void loginWithADebugTokenAuthenticatesAndAnUnknownTokenExpires() throws Exception {
        ImTestHost.putMetaData(metaData(APP_ID, ImTestHost.RELEASE_KEY, ImTestHost.DEBUG_KEY));
        sdk = ImTestHost.newSdk();
        sdk.setDebugEnableState(true);
        sdk.setEventListener(events);
        assertEquals(0, sdk.initialize(ImTestHost.app()));
        assertEquals(ImTestHost.DEBUG_KEY, sdk.getAppKEY());

        sdk.setIMToken("not-a-token", "dora");
        assertEquals(0, sdk.login("dora"));
        await("token expired", () -> !events.expired.isEmpty());
        assertFalse(sdk.isAuthed());
        assertEquals(0, sdk.logout());

        sdk.mConfig.mAppUserID = "dora";
        List<String> token = new CopyOnWriteArrayList<>();
        sdk.requestDebugToken(new LVIMSDK.RequestDebugTokenListener() {
            @Override
            public void onSucceed(String t) {
                token.add(t);
            }

            @Override
            public void onFailed(Exception e) {
                token.add("failed: " + e);
            }
        });
        await("debug token", () -> !token.isEmpty());
        sdk.mConfig.mAppUserID = null;
        sdk.setIMToken(token.get(0), "dora");
        assertEquals(0, sdk.login("dora"));
        await("authenticated", () -> sdk.isAuthed() && sdk.isConnected());
        assertEquals("dora:0", events.authed.get(0));

        assertEquals(0, sdk.logout());
        assertFalse(sdk.isConnected());
        assertNull(sdk.getUserID());
    }
}
