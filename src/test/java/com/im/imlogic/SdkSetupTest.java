/*
 * Covers SDK setup without a running session: decrypting the app config given to initWithAppId,
 * the JSON helper, token storage and cache file naming. tearDown releases the singleton only when
 * its initialize state is 2, then nulls both LVIMSDK.mInstance and IMBaseHelper._instance, so each
 * test builds fresh singletons instead of inheriting another test's application, config or keys.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.im.imcore.IMCore;
import com.im.stubs.IMServiceReplacement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {

    @After
    public void tearDown() {
        if (LVIMSDK.mInstance != null && LVIMSDK.mInstance.mInitializeState.get() == 2) {
            LVIMSDK.mInstance.release();
        }
        LVIMSDK.mInstance = null;
        IMBaseHelper._instance = null;
    }

    @Test
    public void initWithAppIdReadsTheEncryptedConfigAndRejectsAWrongCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The config JSON is encrypted under project-7, and initWithAppId must be given that same
        // code to read it.
        String cipherHex = IMServiceReplacement.encrypt("project-7",
                "{\"im\":{\"app_id\":\"app-1\",\"app_key\":\"key-1\",\"url\":\"http://127.0.0.1:8123\"}}");

        LVIMSDK sdk = ImTestHost.newSdk();
        // A wrong code gives -2 and does not block a later call with the right code from returning
        // 0.
        assertEquals(-2, sdk.initWithAppId(app, "another-code", cipherHex));
        assertEquals(0, sdk.initWithAppId(app, "project-7", cipherHex));

        assertEquals("app-1", sdk.getAppID());
        assertEquals("key-1", sdk.getAppKEY());
        // The signing SHA-1 is the upper-case hex digest of the test certificate bytes.
        assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(ImTestHost.APP_CERT)),
                IMBaseHelper.getInstance().getAppSignSHA1());
        // The requests carry the sign made with the key, never the key, and the system's version.
        Map<String, String> params = IMBaseHelper.getInstance().getHttpCommonParams();
        assertFalse(params.containsKey("appKey"));
        assertEquals(Build.VERSION.RELEASE, params.get("osVersion"));
        IMConfig config = sdk.getConfig();
        // Every endpoint URL is built on the host taken from the decrypted config.
        for (String url : Arrays.asList(config.mIMQueryConfigURL, config.mIMQueryConfigURL_DEBUG,
                config.mIMQueryUnReadMessageURL, config.mIMQueryUploadTokenURL,
                config.mIMQuerySessionListURL, config.mIMQuerySessionMessageURL_DEBUG)) {
            assertTrue(url, url.startsWith("http://127.0.0.1:8123/"));
        }

        // After release the config is gone: reading the file again sets no host and starts nothing.
        sdk.release();
        // The return code alone does not show that nothing started; the null config does.
        assertEquals(0, sdk.initWithAppId(app, "project-7", cipherHex));
        assertNull(sdk.getConfig());
    }

    @Test
    public void jsonHelperConvertsThroughGsonAndGivesNullForBadJson() {
        // toStringKVMap accepts a string or its UTF-8 bytes and gives equal maps; malformed or
        // empty input gives null rather than throwing.
        Map<String, String> map = IMJsonHelper.toStringKVMap("{\"ultype\":\"s3\",\"rpurl\":\"http://x/r\"}");
        assertEquals("s3", map.get("ultype"));
        assertEquals("http://x/r", map.get("rpurl"));
        assertEquals(map, IMJsonHelper.toStringKVMap("{\"ultype\":\"s3\",\"rpurl\":\"http://x/r\"}".getBytes(StandardCharsets.UTF_8)));
        assertNull(IMJsonHelper.toStringKVMap("{not json"));
        assertNull(IMJsonHelper.toStringKVMap(""));

        // modelFromJson fills fields by their Java names; with mRoomState 4 isJoined is true, and
        // truncated JSON gives null.
        IMRoomState state = IMJsonHelper.modelFromJson("{\"mRoomID\":\"r1\",\"mRoomState\":4}", IMRoomState.class);
        assertEquals("r1", state.mRoomID);
        assertTrue(state.isJoined());
        assertNull(IMJsonHelper.modelFromJson("[1,2", IMRoomState.class));

        // listFromJson returns the strings of a string array and null when the JSON is cut off.
        assertEquals(Arrays.asList("r1", "r2"), IMJsonHelper.listFromJson("[\"r1\",\"r2\"]"));
        assertNull(IMJsonHelper.listFromJson("[\"r1\","));
    }

    @Test
    public void setIMTokenStoresTheTokenUnderTheUser() {
        // No initWithAppId runs in this test, yet the token is stored and readable from IMCore
        // under the same user.
        LVIMSDK.sharedInstance().setIMToken("token-9", "user-9");
        assertEquals("token-9", IMCore.getIMToken("user-9"));
    }

    @Test
    public void cacheMediaFileNameKeepsTheExtension() {
        IMBaseHelper.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // A remote private image lands under remote/private/image, and the name ends with the
        // extension passed, with the dot added.
        String name = LVIMSDK.sharedInstance().getCacheMediaFileName(true, IMConfig.IM_MEDIA_FILE_PRIVATE_IMAGE, "u1", "jpg", "img");
        assertTrue(name, name.endsWith(".jpg"));
        assertTrue(name, name.contains(File.separator + "remote" + File.separator + "private" + File.separator + "image"));
    }
}
