/*
 * Tests the image, temp-file, zip and file-reading helpers directly, without a login or the IM
 * service. setUp clears the SDK and helper singletons and gives IMBaseHelper the application,
 * which the path helpers need. image() writes an opaque, seeded-noise JPEG at quality 100, so any
 * re-encoding comes out smaller and every run gets the same bytes. bounds, assertSmallerJpegWithin
 * and zipEntries inspect what the helpers wrote.
 */
package com.im.imlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaAndZipTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The singletons are reset so that config and paths come from a fresh instance.
        // setApplication must run before getFileBasePath, getLogPath or getConfig are used.
        LVIMSDK.mInstance = null;
        IMBaseHelper._instance = null;
        IMBaseHelper.getInstance().setApplication(RuntimeEnvironment.getApplication());
    }

    /** A noisy JPEG at full quality, so that a re-encoded copy is smaller. */
    File image(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // A fixed seed gives the same pixels every run. OR-ing in 0xFF000000 makes each random
        // 24-bit colour fully opaque.
        Random random = new Random(3);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(file)) {
            // compress returns false when encoding fails, so a missing JPEG fails here rather than
            // later.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os));
        }
        return file;
    }

    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    static void assertSmallerJpegWithin(File source, String path, int side) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the output must be a JPEG whatever its
        // extension.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // The output must be strictly smaller than the quality-100 source.
        assertTrue(bytes.length < source.length());
        BitmapFactory.Options options = bounds(path);
        assertTrue(options.outWidth > 0 && options.outWidth <= side);
        assertTrue(options.outHeight > 0 && options.outHeight <= side);
    }

    @Test
    public void aTooLargeImageIsScaledToASmallerJpegWithinTheMediaLimits() throws Exception {
        IMConfig.IMMediaConfig media = LVIMSDK.sharedInstance().getConfig().mIMPrivateMediaConfig;
        int side = media.mImageSizeMax;
        // The width is 1.4 times the media maximum and the height equals it; for example, a side
        // of 1000 gives 1400×1000. The denominator 2 asserted below matches rounding 1.4 up, like
        // the 200/32 case in the next test.
        File source = image(side * 14 / 10, side);
        String path = source.getPath();
        assertTrue(IMBitmapHelper.isNeedFixImageFile(true, path));
        assertEquals(2.0f, IMBitmapHelper.getImageFileScaleDenominator(path, side, side), 0);

        String auto = IMBitmapHelper.zoomAndClipImageFileAuto(true, path);
        assertNotNull(auto);
        assertSmallerJpegWithin(source, auto, side);
        // A second fix must not be needed on the auto-fixed output.
        assertFalse(IMBitmapHelper.isNeedFixImageFile(true, auto));

        String target = new File(tmp.getRoot(), "scaled.jpg").getPath();
        // The explicit variant with the media limits and the quality maximum must return 0 and
        // meet the same checks.
        assertEquals(0, IMBitmapHelper.zoomAndClipImageFile(path, target, side, side, media.mImageQualityMax));
        assertSmallerJpegWithin(source, target, side);
    }

    @Test
    public void imageHelpersRefuseEmptyPathsAndLeaveSmallImagesAtScaleOne() throws Exception {
        // Robolectric's legacy decoder invents a bitmap for a missing or broken file, so only the
        // argument checks are tested for bad input.
        String small = image(200, 100).getPath();
        assertFalse(IMBitmapHelper.isNeedFixImageFile(false, small));
        assertFalse(IMBitmapHelper.isNeedFixImageFile(false, ""));
        // 200×100 already fits in 256×256, so the denominator stays 1.
        assertEquals(1.0f, IMBitmapHelper.getImageFileScaleDenominator(small, 256, 256), 0);
        // Target sides below 32 count as 32: 200/32 rounds up to 7.
        assertEquals(7.0f, IMBitmapHelper.getImageFileScaleDenominator(small, 0, 0), 0);
        // A null path gives -1 rather than throwing.
        assertEquals(-1.0f, IMBitmapHelper.getImageFileScaleDenominator(null, 64, 64), 0);

        String target = new File(tmp.getRoot(), "out.jpg").getPath();
        // Each bad argument has its own code: a null source gives -1, an empty target gives -2,
        // and an empty source for the five-argument form gives -1.
        assertEquals(-1, IMBitmapHelper.zoomAndClipImageFile(null, target, 1, 70));
        assertEquals(-2, IMBitmapHelper.zoomAndClipImageFile(small, "", 1, 70));
        assertEquals(-1, IMBitmapHelper.zoomAndClipImageFile("", target, 64, 64, 70));
        assertNull(IMBitmapHelper.zoomAndClipImageFileAuto(false, ""));
        // An existing target is replaced.
        Files.write(new File(target).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // With 2 as the third argument, the 200-pixel-wide image comes out 100 wide.
        assertEquals(0, IMBitmapHelper.zoomAndClipImageFile(small, target, 2, 70));
        assertEquals(100, bounds(target).outWidth);
    }

    @Test
    public void removeAllUploaderTempFilesEmptiesThePictureAudioAndVideoFolders() throws Exception {
        IMBaseHelper helper = IMBaseHelper.getInstance();
        File[] removed = new File[3];
        // Types 1 to 3 each get a "sub" folder holding one file. Type 0 gets a file directly in
        // its base folder, which must survive.
        for (int i = 1; i <= 3; i++) {
            File dir = new File(helper.getFileBasePath(IMUploaderHelper.IM_UPLOAD_FILE_TYPES[i]), "sub");
            assertTrue(dir.mkdirs());
            removed[i - 1] = new File(dir, "f" + i);
            assertTrue(removed[i - 1].createNewFile());
        }
        File kept = new File(helper.getFileBasePath(IMUploaderHelper.IM_UPLOAD_FILE_TYPES[0]), "log.txt");
        assertTrue(kept.createNewFile());

        IMUploaderHelper.removeAllUploaderTempFiles();
        for (File file : removed) {
            // The "sub" folder is gone while its base folder remains a directory.
            assertFalse(file.getParentFile().exists());
            assertTrue(file.getParentFile().getParentFile().isDirectory());
        }
        assertTrue(kept.exists());
    }

    static void write(File file, String text) throws Exception {
        // The mkdirs result is ignored because the folder may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Each entry of a zip file with its text. */
    static Map<String, String> zipEntries(String zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // readAllBytes on a ZipInputStream reads only the current entry. A repeated entry name
            // would overwrite the earlier text in the map.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void zipUserLogPacksTheLogFolderAndTheGivenFilesAndFolders() throws Exception {
        // zipUserLog needs a user id; with it cleared, the call below returns null.
        LVIMSDK.sharedInstance().mConfig.mAppUserID = "user-5";
        IMBaseHelper helper = IMBaseHelper.getInstance();
        write(new File(helper.getLogPath(), "im.log"), "log line");
        // This file sits in a subfolder of the log folder and must not appear in the zip; only the
        // top-level im.log is expected, named under /IM/logs/.
        write(new File(helper.getLogPath(), "old/skipped.log"), "deeper");
        File folder = tmp.newFolder("extra");
        write(new File(folder, "x.txt"), "folder file");
        File single = tmp.newFile("b.txt");
        write(single, "single file");
        File named = tmp.newFile("c.txt");
        write(named, "named file");

        Map<String, String> folders = new HashMap<>();
        // A folder maps to the prefix its files get inside the zip, so x.txt becomes
        // app/extra/x.txt.
        folders.put(folder.getPath(), "app/extra");
        Map<String, String> files = new HashMap<>();
        // A null name keeps the file's own name, here b.txt.
        files.put(single.getPath(), null);
        files.put(named.getPath(), "app/named.txt");
        String zip = helper.zipUserLog(folders, files);
        assertNotNull(zip);

        Map<String, String> expected = new HashMap<>();
        expected.put("/IM/logs/im.log", "log line");
        expected.put("app/extra/x.txt", "folder file");
        expected.put("b.txt", "single file");
        expected.put("app/named.txt", "named file");
        assertEquals(expected, zipEntries(zip));

        LVIMSDK.sharedInstance().mConfig.mAppUserID = null;
        assertNull(helper.zipUserLog(null, null));

        // An empty subfolder adds nothing and stops none of the other files.
        File tree = tmp.newFolder("tree");
        // The empty folder must produce no entry and must not stop the files after it.
        new File(tree, "empty").mkdirs();
        write(new File(tree, "sub/y.txt"), "sub file");
        write(new File(tree, "z.txt"), "tree file");
        IMZFile zf = new IMZFile();
        assertEquals(0, zf.open(tmp.newFile("tree.zip").getPath(), true));
        assertEquals(0, zf.addPath(tree.getPath(), null, "t/", 1));
        zf.close();
        // mZFName holds the path of the zip written by open.
        assertEquals(Map.of("t/sub/y.txt", "sub file", "t/z.txt", "tree file"), zipEntries(zf.mZFName));
    }

    @Test
    public void readFileBufferReadsTheWholeFileAndClosesIt() throws Exception {
        File file = tmp.newFile();
        write(file, "some bytes");
        // Counts this process's open descriptors on Linux before the reads.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertArrayEquals("some bytes".getBytes(StandardCharsets.UTF_8), IMBaseHelper.readFileBuffer(file.getPath(), 1024));
            // A limit of 4 bytes is below the 10-byte file, so the read gives null.
            assertNull(IMBaseHelper.readFileBuffer(file.getPath(), 4));
        }
        // After 100 reads, fewer than 50 new descriptors may be open, so a read cannot leak one
        // descriptor per call.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
