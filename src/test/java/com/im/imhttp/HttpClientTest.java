/*
 * Runs IMHttpClient and IMHttpHelper against a loopback HttpServer that records each request in a
 * queue and answers by path. Requests go out asynchronously: a Call waits on a latch for the
 * success or failure callback, and next() takes what the server saw, so the test compares both
 * ends. The tests cover GET and POST params, multipart upload with progress, PUT,
 * DELETE/HEAD/OPTIONS, download to a file, the DNS cache, failures, and gzip and chunked replies.
 * A fresh server starts before each test and stops after it.
 */
package com.im.imhttp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.im.imtools.IMDnsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /** 150,000 bytes: more than two 64 KiB chunks. */
    static final byte[] DATA = new byte[150_000];
    static {
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(DATA);
    }

    /** What the loopback server saw of one request. */
    static class Seen {
        /**
         * The raw path and query are kept, so the tests can tell whether percent-encoding was
         * preserved.
         */
        String method, path, query, contentType;
        byte[] body;
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * The server thread fills the queue and next() drains it, waiting up to 10 s per request.
     */
    final BlockingQueue<Seen> seen = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Seen s = new Seen();
            s.method = ex.getRequestMethod();
            s.path = ex.getRequestURI().getRawPath();
            s.query = ex.getRequestURI().getRawQuery();
            s.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            s.body = ex.getRequestBody().readAllBytes();
            seen.add(s);
            // By default the body is "ok " plus the method, which the tests compare with the
            // callback's body.
            byte[] out = ("ok " + s.method).getBytes(UTF_8);
            int code = 200;
            long length = out.length;
            if (s.path.equals("/missing")) {
                // /missing still sends a body, but with status 404.
                code = 404;
            } else if (s.path.equals("/data")) {
                out = DATA;
                length = out.length;
            } else if (s.path.equals("/gzip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(DATA, 0, 5000);
                }
                out = bos.toByteArray();
                length = out.length;
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            } else if (s.path.equals("/chunked")) {
                // For HttpServer a length of 0 means a chunked body of unknown length, and -1
                // below means no body at all, as HEAD needs.
                length = 0;
            }
            if (s.method.equals("HEAD")) {
                length = -1;
            }
            ex.sendResponseHeaders(code, length);
            // The body is written only when a length of 0 or more was sent, which leaves HEAD
            // without one.
            if (length >= 0) {
                ex.getResponseBody().write(out);
            }
            // close ends the exchange, which also finishes a chunked body.
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    Seen next() throws InterruptedException {
        Seen s = seen.poll(10, SECONDS);
        assertNotNull("the server saw no request", s);
        return s;
    }

    /**
     * Splits on & and then on the first =, decoding both sides: "q=a+b%26c" gives q -> "a b&c".
     * Each pair needs an =.
     */
    static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    /** Parses a multipart/form-data body strictly: form fields by name, files as "file:" + filename. */
    static Map<String, byte[]> multipart(Seen s) {
        assertTrue(s.contentType, s.contentType.startsWith("multipart/form-data; boundary="));
        // The delimiter includes the CRLF that comes before every boundary line; putting a CRLF in
        // front of the body lets the first boundary match the same pattern.
        String delimiter = "\r\n--" + s.contentType.substring(s.contentType.indexOf('=') + 1);
        // ISO-8859-1 maps each byte to one char and back, so binary file bytes survive the string
        // handling.
        String body = "\r\n" + new String(s.body, ISO_8859_1);
        assertTrue(body.startsWith(delimiter + "\r\n"));
        assertTrue(body.endsWith(delimiter + "--\r\n"));
        Map<String, byte[]> parts = new HashMap<>();
        // Splitting on the delimiter leaves an empty first piece and a last piece of "--\r\n", and
        // the loop skips both.
        String[] pieces = body.split(Pattern.quote(delimiter));
        for (int i = 1; i < pieces.length - 1; i++) {
            int end = pieces[i].indexOf("\r\n\r\n");
            // substring(2) drops the CRLF after the boundary; the headers run to the blank line
            // and the content to the next delimiter.
            String headers = pieces[i].substring(2, end);
            byte[] content = pieces[i].substring(end + 4).getBytes(ISO_8859_1);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            // \b keeps name= from matching inside filename=, since the "e" before "name" is a word
            // character.
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            assertTrue(headers, name.find());
            parts.put(file.find() ? "file:" + file.group(1) : name.group(1), content);
        }
        return parts;
    }

    /**
     * Turns the client's two callbacks into one latch: only the success callback sets ok, and both
     * record the response and its text. The fields are volatile because the callback writes them
     * and the test thread reads them.
     */
    static class Call implements IMHttpClient.CMHttpEventListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean ok;
        volatile String body;
        volatile IMHttpResponse response;

        @Override
        public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
            ok = true;
            end(response);
        }

        @Override
        public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
            end(response);
        }

        void end(IMHttpResponse r) {
            response = r;
            body = r.getStringContent();
            done.countDown();
        }

        Call await() throws InterruptedException {
            assertTrue("no callback", done.await(10, SECONDS));
            return this;
        }
    }

    /**
     * Records every offset and the last total; the upload test expects the last offset to equal
     * the total.
     */
    static class Progress implements IMHttpUploadFile.CMHttpUploadFileListener {
        final List<Integer> offsets = new CopyOnWriteArrayList<>();
        volatile int total, failed;
        volatile boolean began, succeeded;

        @Override public void onCMHttpUploadFileBegan(IMHttpUploadFile upload) { began = true; }
        @Override public void onCMHttpUploadFileProgress(IMHttpUploadFile upload, int offset, int total, long used) {
            offsets.add(offset);
            this.total = total;
        }
        @Override public void onCMHttpUploadFileFailed(IMHttpUploadFile upload, int errorno, long used) { failed = errorno; }
        @Override public void onCMHttpUploadFileSuccessed(IMHttpUploadFile upload, long used) { succeeded = true; }
        @Override public void onCMHttpUploadFileCanceled(IMHttpUploadFile upload, long used) { }
    }

    File dataFile() throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), DATA);
        return file;
    }

    /**
     * Fails the test unless initialize accepts the method and the URL.
     */
    static IMHttpRequest request(int method, String url) {
        IMHttpRequest request = new IMHttpRequest(null);
        assertEquals(0, request.initialize(method, url));
        return request;
    }

    @Test
    public void getAndPostCarryTheParamsAndA404GoesToFailed() throws Exception {
        Call call = new Call();
        assertTrue(IMHttpHelper.easyGET(url("/get"), Map.of("q", "a b&c"), call));
        assertTrue(call.await().ok);
        assertEquals("ok GET", call.body);
        // The space and & in the value come back intact after the server decodes them.
        assertEquals(Map.of("q", "a b&c"), form(next().query));

        call = new Call();
        assertTrue(IMHttpHelper.easyPOST(url("/post"), Map.of("name", "Zoë=1"), call));
        assertEquals("ok POST", call.await().body);
        Seen s = next();
        assertTrue(s.contentType, s.contentType.startsWith("application/x-www-form-urlencoded"));
        // POST sends the params as a form body, with the non-ASCII "ë" and the "=" intact.
        assertEquals(Map.of("name", "Zoë=1"), form(new String(s.body, UTF_8)));

        call = new Call();
        IMHttpRequest get = request(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, url("/get?x=1"));
        assertTrue(get.putParam("y", "2"));
        assertEquals(0, IMHttpClient.getInstance().get(get, null, call));
        assertEquals("ok GET", call.await().body);
        // A param added with putParam joins the query already in the URL.
        assertEquals(Map.of("x", "1", "y", "2"), form(next().query));

        call = new Call();
        IMHttpRequest post = request(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url("/post?x=1"));
        assertTrue(post.putParam("y", "2"));
        // putEncoded takes a value that is already percent-encoded; it decodes on the server to "a
        // b&c", which shows it isn't encoded a second time.
        assertTrue(post.getParams().putEncoded("z", "a%20b%26c"));
        assertEquals(0, IMHttpClient.getInstance().post(post, new IMHttpResponse(), call));
        assertEquals("ok POST", call.await().body);
        // For a POST, the URL's x=1 ends up in the form body with the other params.
        assertEquals(Map.of("x", "1", "y", "2", "z", "a b&c"), form(new String(next().body, UTF_8)));

        call = new Call();
        // A 404 reaches the failed callback with the code in mResponseCode and a nonzero
        // mErrorCode.
        assertTrue(IMHttpHelper.easyGET(url("/missing"), null, call));
        assertFalse(call.await().ok);
        assertEquals(404, call.response.mResponseCode);
        assertTrue(call.response.mErrorCode != 0);
    }

    @Test
    public void uploadSendsTheFileAndTheParamsAsMultipart() throws Exception {
        File file = dataFile();
        Call call = new Call();
        Progress progress = new Progress();
        // The two fields and the file each travel as a multipart part, the file under the given
        // name photo.jpg.
        assertTrue(IMHttpHelper.easyUpload(url("/up"), Map.of("k", "v1", "text", "Zoë & co"), "photo.jpg", file.getPath(), call, progress));
        assertTrue(call.await().ok);
        Map<String, byte[]> parts = multipart(next());
        assertEquals("v1", new String(parts.get("k"), UTF_8));
        assertEquals("Zoë & co", new String(parts.get("text"), UTF_8));
        assertArrayEquals(DATA, parts.get("file:photo.jpg"));
        assertTrue(progress.began && progress.succeeded);
        assertEquals(0, progress.failed);
        // The last progress offset equals the total, and the total is larger than the 150,000-byte
        // file.
        assertEquals(progress.total, (int) progress.offsets.get(progress.offsets.size() - 1));
        assertTrue(progress.total > DATA.length);

        call = new Call();
        IMHttpRequest request = request(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url("/up"));
        // With only putFile, the body has a single part and no fields.
        assertTrue(request.putFile("data.bin", file.getPath()));
        assertEquals(0, IMHttpClient.getInstance().upload(request, null, call, null));
        assertTrue(call.await().ok);
        parts = multipart(next());
        assertEquals(1, parts.size());
        assertArrayEquals(DATA, parts.get("file:data.bin"));
    }

    @Test
    public void putSendsTheWholeFile() throws Exception {
        IMHttpRequest request = request(IMHttpRequest.CMHTTP_REQUEST_METHOD_PUT, url("/put"));
        assertTrue(request.putFile("data.bin", dataFile().getPath()));
        Call call = new Call();
        // PUT goes through post(), and the whole file becomes the raw body, byte for byte.
        assertEquals(0, IMHttpClient.getInstance().post(request, null, call));
        assertTrue(call.await().ok);
        Seen s = next();
        assertEquals("PUT", s.method);
        assertArrayEquals(DATA, s.body);
    }

    @Test
    public void deleteHeadAndOptionsAreSentAsAskedWithTheirQuery() throws Exception {
        // Indexed by the method constants: the nulls fill the values below DELETE, and DELETE,
        // HEAD and OPTIONS are expected at 4, 5 and 6.
        String[] methods = {null, null, null, null, "DELETE", "HEAD", "OPTIONS"};
        for (int method = IMHttpRequest.CMHTTP_REQUEST_METHOD_DELETE; method <= IMHttpRequest.CMHTTP_REQUEST_METHOD_OPTIONS; method++) {
            IMHttpRequest request = request(method, url("/item?x=1"));
            // Only the last one adds a param after initialize.
            assertTrue(method < IMHttpRequest.CMHTTP_REQUEST_METHOD_OPTIONS || request.putParam("y", "2"));
            Call call = new Call();
            // get() serves all three; the request's own method decides what is sent.
            assertEquals(0, IMHttpClient.getInstance().get(request, null, call));
            assertTrue(methods[method], call.await().ok);
            Seen s = next();
            assertEquals(methods[method], s.method);
            // Each request keeps the URL's query, and OPTIONS also carries the added y=2.
            assertEquals(method < IMHttpRequest.CMHTTP_REQUEST_METHOD_OPTIONS ? Map.of("x", "1") : Map.of("x", "1", "y", "2"), form(s.query));
        }
        IMHttpRequest request = new IMHttpRequest(null);
        // initialize reports -1 for NONE, -2 for MAX, -3 for an empty URL and -10 for text that
        // isn't a URL, after which the request is invalid.
        assertEquals(-1, request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_NONE, url("/")));
        assertEquals(-2, request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_MAX, url("/")));
        assertEquals(-3, request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, ""));
        assertEquals(-10, request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, "not a url"));
        assertTrue(request.isInvalid());
    }

    @Test
    public void downloadWritesTheBodyToThePath() throws Exception {
        File target = new File(tmp.getRoot(), "download.bin");
        Call call = new Call();
        // The params go in the query, and the 150,000-byte body is written to the target file,
        // with mReceivedLength counting it.
        assertTrue(IMHttpHelper.easyDownload(url("/data"), Map.of("id", "7"), target.getPath(), call));
        assertTrue(call.await().ok);
        assertEquals(DATA.length, call.response.mReceivedLength);
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
        assertEquals("id=7", next().query);
    }

    @Test
    public void dnsCacheReachesTheServerByTheCachedAddressAndKeepsTheEncodedQuery() throws Exception {
        // The .invalid name never resolves through DNS, so reaching the server proves that the
        // cached loopback address was used.
        IMDnsManager.setCache(new InetAddress[] {InetAddress.getByAddress(new byte[] {127, 0, 0, 1})},
                "im-dns-test.invalid", 0, 60_000);
        IMHttpConfig config = IMHttpConfig.defaultConfig();
        // This call's config turns the DNS cache on.
        config.mIsEnableDnsCache = true;
        Call call = new Call();
        String url = "http://im-dns-test.invalid:" + server.getAddress().getPort() + "/dns%20dir/x?q=x%2Fy";
        assertTrue(IMHttpHelper.easyGET(config, url, null, call));
        assertTrue(call.await().ok);
        Seen s = next();
        // The encoded path reaches the server unchanged, and the encoded / in the query decodes to
        // x/y.
        assertEquals("/dns%20dir/x", s.path);
        assertEquals(Map.of("q", "x/y"), form(s.query));
    }

    @Test
    public void failuresReachTheFailedCallback() throws Exception {
        // A file that is missing when the upload runs.
        Call call = new Call();
        // easyUpload returns true although the upload fails later; the failure comes through the
        // failed callback.
        assertTrue(IMHttpHelper.easyUpload(url("/up"), null, "a.bin", new File(tmp.getRoot(), "gone.bin").getPath(), call, null));
        assertFalse(call.await().ok);

        // A target path that cannot be written.
        call = new Call();
        assertTrue(IMHttpHelper.easyDownload(url("/data"), null, new File(tmp.getRoot(), "no/such/dir/x.bin").getPath(), call));
        assertFalse(call.await().ok);

        // A port where nothing listens.
        int port;
        // The socket is bound and closed at once, which leaves a loopback port where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        call = new Call();
        assertTrue(IMHttpHelper.easyPOST("http://127.0.0.1:" + port + "/post", Map.of("a", "1"), call));
        assertFalse(call.await().ok);
    }

    @Test
    public void gzippedAndChunkedBodiesArriveWhole() throws Exception {
        Call call = new Call();
        IMHttpHelper.easyGET(url("/gzip"), null, call);
        assertTrue(call.await().ok);
        // mContentLength is 5000, the inflated length rather than the compressed size.
        assertEquals(5000, call.response.mContentLength);
        // Both sides decode the same 5000 bytes as UTF-8, so the strings match only if the bytes
        // did.
        assertEquals(new String(DATA, 0, 5000, UTF_8), call.body);

        call = new Call();
        IMHttpHelper.easyGET(url("/chunked"), null, call);
        // A chunked reply with no Content-Length still arrives whole.
        assertTrue(call.await().ok);
        assertEquals("ok GET", call.body);
    }
}
