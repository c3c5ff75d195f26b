/*
 * Tests IMUrlReplaceConfigManager against a real dnsmasq process that each test starts on a free
 * loopback port, with a TXT record built from the strings it is given. The address is handed over
 * through ShadowIMCore's property. setUp resets both singletons and fakes validated Wi-Fi with a
 * US SIM. Each query goes through getConfig(), which blocks on a queue that the listener fills, so
 * results are read in the order the queries were made. serve() restarts dnsmasq each time, so one
 * test can try several records in turn.
 */
package com.im.imtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.ImTestHost;
import com.im.imtools.IMUrlReplaceConfigManager.CMUrlReplaceConfigData;
import com.im.imtools.IMUrlReplaceConfigManager.CMUrlReplaceUrlData;
import com.im.stubs.ShadowIMCore;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IMUrlReplaceConfigManager with its config in a TXT record that dnsmasq serves on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class UrlReplaceConfigTest {
    /** The config as the manager reads it: plain JSON, over the 255 bytes that one TXT string holds. */
    static final String CONFIG = "{\"fvers\":[\"1\"],\"olds\":{\"o\":\"http://a.test\"},"
            + "\"news\":{\"b\":\"http://backup-one.test\",\"c\":\"http://backup-two.test\"},"
            + "\"wraps\":{\"w\":{\"o\":[\"b\",\"c\"]}},\"methods\":{\"def\":\"3\",\"o\":\"1\"},"
            + "\"cfgs\":{\"u\":{\"wraps\":[\"w\"]},\"def\":{\"wraps\":[]}},"
            + "\"countrys\":{\"US\":\"u\"},\"nets\":{\"W_US\":\"u\",\"W_?\":\"def\"}}";
    /** CONFIG as the two strings of its record, split inside a backup url. */
    static final String[] RECORD = {CONFIG.substring(0, CONFIG.indexOf("one.test")), CONFIG.substring(CONFIG.indexOf("one.test"))};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener may be called on another thread, so results go through a blocking queue that
     * getConfig() polls with a timeout.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Keeps the result code, isWifi, country and data; mcc and mnc are dropped.
     */
    private final IMUrlReplaceConfigManager.CMUrlReplaceConfigQueryListener listener =
            (result, isWifi, country, mcc, mnc, data) -> results.add(new Object[]{result, isWifi, country, data});
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private IMUrlReplaceConfigManager manager;
    private Process dns;
    /**
     * Stays 0 until setUp finds a number that is free for both TCP and UDP.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Takes a free TCP port from the system and tries to bind UDP to the same number, because
        // dnsmasq needs both. Both sockets are closed before dnsmasq starts. A BindException
        // leaves port at 0 and the loop tries again, up to 20 times.
        for (int i = 0; 0 == port && i < 20; i++) {
            try (ServerSocket tcp = new ServerSocket(0, 1, lo); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), lo)) {
                port = udp.getLocalPort();
            } catch (BindException e) {
                // taken for UDP: try another
            }
        }
        System.setProperty(ShadowIMCore.DNS_SERVER_PROPERTY, "127.0.0.1:" + port);
        // The helper singleton is dropped, so this test's application is the one it holds.
        IMBaseHelper._instance = null;
        IMBaseHelper.getInstance().setApplication(app);
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // Set as "us" in lower case; the tests expect the country back in that form.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // A fresh manager, so a config loaded in an earlier test is not reused; the second test
        // shows that a loaded config keeps answering after dnsmasq stops.
        IMUrlReplaceConfigManager._singleton = null;
        manager = IMUrlReplaceConfigManager.sharedInstance();
    }

    @After
    public void tearDown() throws InterruptedException {
        stopDns();
        // Cleared after the test, so the address of this test's port does not carry over to later
        // ones.
        System.clearProperty(ShadowIMCore.DNS_SERVER_PROPERTY);
    }

    private void network(int transport, boolean validated) {
        ImTestHost.setNetwork(transport, validated);
        // Cleared after each change, so that a network read earlier is not reused.
        IMNetworkHelper.mCurrentNetworkInfo = null;
    }

    /** Starts dnsmasq with a conf file whose TXT record for the config domain holds the given strings, or with no record. */
    private void serve(String... strings) throws Exception {
        stopDns();
        // Each string becomes one quoted string of the record. Backslashes are escaped before
        // quotes, so the backslashes added for quotes are not doubled.
        StringBuilder record = new StringBuilder("txt-record=c2.urlconfig.example");
        for (String string : strings) {
            record.append(",\"").append(string.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        File conf = folder.newFile();
        // With no strings the conf is empty, so the name has no TXT record at all, which the third
        // test expects to give -20000.
        Files.write(conf.toPath(), (0 == strings.length ? "" : record + "\n").getBytes(StandardCharsets.UTF_8));
        // Foreground mode lets destroy() stop it. --no-resolv and --no-hosts leave the conf file
        // as the only source of answers. --log-facility=- sends the log to stderr, which is merged
        // into the stream read below.
        List<String> cmd = Arrays.asList("/usr/sbin/dnsmasq", "--keep-in-foreground", "--listen-address=127.0.0.1",
                "--bind-interfaces", "--conf-file=" + conf, "--no-resolv", "--no-hosts", "--pid-file=", "--log-facility=-",
                "--port=" + port);
        dns = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream out = dns.getInputStream();
        StringBuilder log = new StringBuilder();
        // Waits up to 10 s for "started" in dnsmasq's output. It reads only the bytes that are
        // available, so it never blocks, and it fails at once if the process exits.
        long end = System.currentTimeMillis() + 10000;
        while (!log.toString().contains("started")) {
            assertTrue("dnsmasq: " + log, dns.isAlive() && System.currentTimeMillis() < end);
            while (out.available() > 0) {
                log.append((char) out.read());
            }
            Thread.sleep(20);
        }
    }

    private void stopDns() throws InterruptedException {
        if (null != dns) {
            dns.destroy();
            // Waits for the process to end, so the port is free before the next serve() binds it;
            // dns is then set to null, so a second call does nothing.
            dns.waitFor(5, TimeUnit.SECONDS);
            dns = null;
        }
    }

    private Object[] getConfig() throws InterruptedException {
        manager.getConfig(app, listener);
        // null after 15 s means the listener was never called.
        Object[] result = results.poll(15, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    @Test
    public void getConfigReadsTheTxtRecordAndGivesTheWrapsOfTheWifiCountry() throws Exception {
        // CONFIG is longer than one TXT string can hold, so the manager has to join both strings
        // of the record to read it.
        serve(RECORD);

        Object[] result = getConfig();
        assertEquals(0, result[0]);
        assertEquals(true, result[1]);
        assertEquals("us", result[2]);
        CMUrlReplaceConfigData data = (CMUrlReplaceConfigData) result[3];
        // "nets" maps W_US to "u" and "countrys" maps US to "u", so both lookups give the same
        // object.
        assertSame(data, manager.getWrapUrlDataByWifi("us"));
        assertSame(data, manager.getWrapUrlDataByCountry("us"));
        assertEquals(1, data.mReplaces.size());
        Pair<String, CMUrlReplaceUrlData> wrap = data.mReplaces.get(0);
        assertEquals("http://a.test", wrap.first);
        assertEquals(Arrays.asList("http://backup-one.test", "http://backup-two.test"), wrap.second.mBackupUrls);
        // "methods" gives "o" the value "1", which this test expects to enable GET but not POST.
        assertTrue(wrap.second.isEnableGet());
        assertFalse(wrap.second.isEnablePost());
    }

    @Test
    public void aLoadedConfigFallsBackToTheAnyNetworkEntryAndNeedsANetwork() throws Exception {
        serve(RECORD);
        assertEquals(0, getConfig()[0]);
        // From here on no DNS server answers, so every result comes from the config already
        // loaded.
        stopDns();
        CMUrlReplaceConfigData any = manager.getWrapUrlDataDefault();
        assertNotNull(any);
        // The W_? entry names "def", whose wraps list is empty, so it has no replaces.
        assertNull(any.mReplaces);
        // "countrys" has no entry for FR.
        assertNull(manager.getWrapUrlDataByCountry("fr"));

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        Object[] result = getConfig();
        assertEquals(0, result[0]);
        assertEquals(true, result[1]);
        // A country with no entry still gets the default data on Wi-Fi, as the same object.
        assertSame(any, result[3]);

        network(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        result = getConfig();
        assertEquals(0, result[0]);
        assertEquals(false, result[1]);
        // Cellular also gets the default data, with isWifi false.
        assertSame(any, result[3]);

        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        // Wi-Fi that is not validated gives -40000, even though a config is loaded.
        assertEquals(-40000, getConfig()[0]);
    }

    @Test
    public void eachFailedQueryGivesItsCodeAndLetsTheNextOneRun() throws Exception {
        // Parses, but its fvers lists "2", not "1" as CONFIG does, and that gives -30000.
        serve("{\"fvers\":[\"2\"]}");
        assertEquals(-30000, getConfig()[0]);
        serve();
        assertEquals(-20000, getConfig()[0]);
        // A record that is just "-5" comes back as the result code -5. A new result each time
        // shows that a failed query does not block the next one.
        serve("-5");
        assertEquals(-5, getConfig()[0]);
    }
}
