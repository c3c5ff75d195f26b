/*
 * Uploads four kinds of file through IMUploaderHelper after a real login, then compares the bytes
 * the test service stored with the local file. upload picks the helper by kind index (0 image to
 * the private service, 1 audio to the group service, 2 user log, anything else crash file), checks
 * that the immediate return is 0, and waits until the Result listener records either the download
 * address or a failure line. The last step shows that once the service issues another token, an
 * upload fails with the token-model error.
 */
package com.im.imlogic.uploader;

import static com.im.imlogic.ImTestHost.APP_ID;
import static com.im.imlogic.ImTestHost.await;
import static com.im.imlogic.ImTestHost.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.im.imlogic.ImTestHost;
import com.im.imlogic.LVIMSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploads through the IM service: an upload token, then a PUT of the file to its address. */
@RunWith(RobolectricTestRunner.class)
public class UploadWithTokenTest {
    private LVIMSDK sdk;

    @After
    public void tearDown() {
        if (null != sdk) {
            ImTestHost.close(sdk);
        }
    }

    /** What an upload listener heard: the download address, or the failure. */
    static final class Result implements IMUploadListener {
        /**
         * The list may be written by listener callbacks on another thread while await polls it, so
         * a copy-on-write list is used; only its first entry is read.
         */
        final List<String> done = new CopyOnWriteArrayList<>();

        @Override
        public void onIMUploadProgress(IMUploaderContext context) {
        }

        @Override
        public void onIMUploadSuccessed(IMUploaderContext context) {
            done.add(context.mUploadModel.data.fdl);
        }

        @Override
        public void onIMUploadFailed(IMUploaderContext context, int errorCode, String errorMsg, int responseCode, String responseMsg) {
            done.add("failed " + errorCode + " " + errorMsg);
        }
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes each file's content reproducible, and 70000 plus kind
        // gives four distinct sizes and contents.
        new Random(size).nextBytes(bytes);
        File file = new File(ImTestHost.app().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String upload(File file, int kind) throws Exception {
        Result result = new Result();
        // Files are passed to the helpers as file: URIs, not plain paths.
        String uri = file.toURI().toString();
        int ret = 0 == kind ? IMUploaderHelper.uploadImageFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE, uri, result)
                : 1 == kind ? IMUploaderHelper.uploadAudioFileToAS3(IMUploaderHelper.IM_UPLOAD_SERVICE_GROUP, uri, result)
                : 2 == kind ? IMUploaderHelper.uploadUserLogToAS3(uri, result)
                : IMUploaderHelper.uploadJniCrashFileToAS3(uri, result);
        assertEquals(0, ret);
        await("upload " + file, () -> !result.done.isEmpty());
        return result.done.get(0);
    }

    @Test
    public void eachKindOfFileIsPutWhereTheTokenSays() throws Exception {
        sdk = ImTestHost.initializedSdk();
        ImTestHost.Events events = new ImTestHost.Events();
        sdk.setEventListener(events);
        ImTestHost.login(sdk, events, "uploader");
        String[] names = {"photo.jpg", "voice.amr", "user.zip", "crash.dmp"};
        for (int kind = 0; kind < names.length; kind++) {
            File file = file(names[kind], 70000 + kind);
            String fdl = upload(file, kind);
            // The service stores each file under the last path segment of its download address, so
            // that segment fetches the stored bytes.
            assertArrayEquals(fdl, Files.readAllBytes(file.toPath()), service().file(fdl.substring(fdl.lastIndexOf('/') + 1)));
        }

        // Issuing a new token for uploader on the service leaves the SDK holding an old one, so
        // the next upload fails with -1000 and AS3-TOKEN-MODEL-INVALID.
        service().issueToken(APP_ID, "uploader");
        assertEquals("failed -1000 AS3-TOKEN-MODEL-INVALID", upload(file("late.jpg", 10), 0));
    }
}
