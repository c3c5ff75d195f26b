/*
 * Checks IMHttpCacheManager and IMUrl under Robolectric. For the cache: content and file entries
 * keyed by URL, their expiry by timeout against a file's modified time, clearing, refused entries,
 * and the fallback to the internal cache folder. For IMUrl: parsing, the encoding round trip, port
 * handling and invalid input. Each test resets the manager's singleton so it is rebuilt from the
 * application set just before.
 */
package com.im.imhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheAndUrlTest {

    static final String URL = "http://cdn.example.com/img/1.jpg";

    IMHttpCacheManager cache;

    @Before
    public void setUp() {
        IMHttpHelper.setApplication(RuntimeEnvironment.getApplication());
        // Clearing the singleton makes getInstance build a manager for the application just set,
        // so tests don't share one.
        IMHttpCacheManager.singleton = null;
        cache = IMHttpCacheManager.getInstance();
    }

    File cachedFile(String name) throws Exception {
        File file = new File(cache.getCachePath(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void cacheKeepsContentAndFilesUntilTheyExpireOrAreCleared() throws Exception {
        assertTrue(cache.putContentCache(URL, "body", 60_000));
        assertEquals("body", cache.getContentCache(URL));
        File file = cachedFile("1.jpg");
        assertTrue(cache.putFileCache(URL, file.getPath(), 60_000));
        assertEquals(file.getPath(), cache.getFileCache(URL));

        // A file older than its timeout has expired: the lookup misses and deletes it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 120_000));
        assertNull(cache.getFileCache(URL));
        assertFalse(file.exists());

        // Clearing expired entries keeps the live ones; clearing all removes them and the files.
        File live = cachedFile("live.jpg");
        File old = cachedFile("old.jpg");
        String oldUrl = "http://cdn.example.com/img/old.jpg";
        assertTrue(cache.putFileCache(URL, live.getPath(), 60_000));
        assertTrue(cache.putFileCache(oldUrl, old.getPath(), 60_000));
        // Only old is aged past its 60 s timeout, so clearCache(false) removes old and its file
        // while URL's file and content stay.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 120_000));
        cache.clearCache(false);
        assertFalse(old.exists());
        assertNull(cache.getFileCache(oldUrl));
        assertEquals(live.getPath(), cache.getFileCache(URL));
        assertEquals("body", cache.getContentCache(URL));
        // clearCache(true) removes every entry and deletes live.jpg too.
        cache.clearCache(true);
        assertFalse(live.exists());
        assertNull(cache.getFileCache(URL));
        assertNull(cache.getContentCache(URL));
    }

    @Test
    public void cacheRefusesBadEntriesAndRemovesFileEntriesWithTheirFile() throws Exception {
        // A zero timeout, null content and a key that isn't a URL are all refused, and nothing
        // gets stored.
        assertFalse(cache.putContentCache(URL, "body", 0));
        assertFalse(cache.putContentCache(URL, null, 60_000));
        assertFalse(cache.putFileCache("not a url", "/x", 60_000));
        assertNull(cache.getContentCache(URL));

        File file = cachedFile("2.jpg");
        assertTrue(cache.putFileCache(URL, file.getPath(), 60_000));
        // Removing a file entry deletes the file on disk as well.
        assertTrue(cache.removeFileCache(URL));
        assertFalse(file.exists());
        assertNull(cache.getFileCache(URL));

        // With no application the manager refuses to store.
        IMHttpHelper.mApp = null;
        IMHttpCacheManager.singleton = null;
        assertFalse(IMHttpCacheManager.getInstance().putContentCache(URL, "body", 60_000));

        // Without an external cache folder, the internal one serves, and the lock is let go.
        File internal = RuntimeEnvironment.getApplication().getCacheDir();
        IMHttpHelper.setApplication(new Application() {
            @Override
            public File getExternalCacheDir() {
                return null;
            }

            @Override
            public File getCacheDir() {
                return internal;
            }
        });
        IMHttpCacheManager.singleton = null;
        // The folder is "cmhttp" under the internal cache dir, and a put and a get then work
        // there.
        assertEquals(new File(internal, "cmhttp").getPath(), IMHttpCacheManager.getInstance().getCachePath());
        assertTrue(IMHttpCacheManager.getInstance().putContentCache(URL, "body", 60_000));
        assertEquals("body", IMHttpCacheManager.getInstance().getContentCache(URL));
    }

    @Test
    public void urlRoundTripsKeepingAnEncodedPathAndAValueWithEquals() {
        String url = "https://example.com:8443/a%20b/c?t=a%3Db";
        IMUrl imUrl = new IMUrl(url);
        // The path keeps its %20 while the param value is decoded; getUrl encodes "=" as %3D
        // again, so the text comes back unchanged.
        assertEquals("/a%20b/c", imUrl.mPath);
        assertEquals("a=b", imUrl.mParams.get("t"));
        assertEquals(url, imUrl.getUrl(true, true));

        // Values split at the first "=", "e=" keeps key e with a null value, and the pair with an
        // empty key is dropped, which leaves two entries.
        IMUrl raw = new IMUrl("http://example.com/p?t=a=b&e=&=x");
        assertEquals("a=b", raw.mParams.get("t"));
        assertTrue(raw.mParams.containsKey("e"));
        assertNull(raw.mParams.get("e"));
        assertEquals(2, raw.mParams.size());
    }

    @Test
    public void urlPartsFollowTheRulesForPortsAndInvalidUrls() {
        IMUrl imUrl = new IMUrl("HTTP://example.com:80/p?x=1");
        // The scheme is lower-cased and the default port 80 dropped; these flags give the path
        // without the query, then scheme and host alone, while a non-default 8443 is kept.
        assertEquals("http://example.com/p", imUrl.getUrl(true, false));
        assertEquals("http://example.com", imUrl.getUrl(false, true));
        assertEquals("https://example.com:8443", new IMUrl("https://example.com:8443").getUrl(false, false));
        // A null, empty, scheme-less or host-less URL is invalid and gives a null URL.
        for (String bad : new String[] {null, "", "example.com/p", "http://"}) {
            assertTrue(String.valueOf(bad), new IMUrl(bad).isInvalid());
            assertNull(new IMUrl(bad).getUrl(true, true));
        }
    }
}
