package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.im.configManager.LVConfigUtil;
import com.im.imcore.IMCore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {

    /** Encrypts json in the scheme LVConfigUtil reads: AES/CBC/PKCS7, key and IV from SHA-384(code). */
    static String encryptConfig(String code, String json) throws Exception {
        byte[] digest = LVConfigUtil.encryptSha384(code);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 32), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 32, 48)));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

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
        String cipherHex = encryptConfig("project-7",
                "{\"im\":{\"app_id\":\"app-1\",\"app_key\":\"key-1\",\"url\":\"http://127.0.0.1:8123\"}}");

        LVIMSDK sdk = LVIMSDK.sharedInstance();
        assertEquals(-2, sdk.initWithAppId(app, "another-code", cipherHex));
        assertEquals(0, sdk.initWithAppId(app, "project-7", cipherHex));

        assertEquals("app-1", sdk.getAppID());
        assertEquals("key-1", sdk.getAppKEY());
        IMConfig config = sdk.getConfig();
        for (String url : Arrays.asList(config.mIMQueryConfigURL, config.mIMQueryConfigURL_DEBUG,
                config.mIMQueryUnReadMessageURL, config.mIMQueryUploadTokenURL,
                config.mIMQuerySessionListURL, config.mIMQuerySessionMessageURL_DEBUG)) {
            assertTrue(url, url.startsWith("http://127.0.0.1:8123/"));
        }
    }

    @Test
    public void jsonHelperConvertsThroughGsonAndGivesNullForBadJson() {
        Map<String, String> map = IMJsonHelper.toStringKVMap("{\"ultype\":\"s3\",\"rpurl\":\"http://x/r\"}");
        assertEquals("s3", map.get("ultype"));
        assertEquals("http://x/r", map.get("rpurl"));
        assertEquals(map, IMJsonHelper.toStringKVMap("{\"ultype\":\"s3\",\"rpurl\":\"http://x/r\"}".getBytes(StandardCharsets.UTF_8)));
        assertNull(IMJsonHelper.toStringKVMap("{not json"));
        assertNull(IMJsonHelper.toStringKVMap(""));

        IMRoomState state = IMJsonHelper.modelFromJson("{\"mRoomID\":\"r1\",\"mRoomState\":4}", IMRoomState.class);
        assertEquals("r1", state.mRoomID);
        assertTrue(state.isJoined());
        assertNull(IMJsonHelper.modelFromJson("[1,2", IMRoomState.class));
    }

    @Test
    public void setIMTokenStoresTheTokenUnderTheUser() {
        LVIMSDK.sharedInstance().setIMToken("token-9", "user-9");
        assertEquals("token-9", IMCore.getIMToken("user-9"));
    }

    @Test
    public void cacheMediaFileNameKeepsTheExtension() {
        IMBaseHelper.getInstance().setApplication(RuntimeEnvironment.getApplication());
        String name = LVIMSDK.sharedInstance().getCacheMediaFileName(true, IMConfig.IM_MEDIA_FILE_PRIVATE_IMAGE, "u1", "jpg", "img");
        assertTrue(name, name.endsWith(".jpg"));
        assertTrue(name, name.contains(File.separator + "remote" + File.separator + "private" + File.separator + "image"));
    }
}
