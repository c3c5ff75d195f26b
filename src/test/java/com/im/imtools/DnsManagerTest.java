/*
 * Checks IMDnsManager's resolution and cache against a fixed hosts file in which the test host
 * maps to 127.0.0.1. Cache entries are keyed by name and tag joined with a bar, so setUp clears
 * the static cache to keep one test's entries from serving another.
 */
package com.im.imtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMDnsManager through the hosts file the test JVM is given (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static final String HOST = "imapi.im-service.example";

    @Before
    public void setUp() {
        IMDnsManager.mDnsCaches.clear();
    }

    @Test
    public void parseResolvesTheNameAndLookupServesItFromTheCache() {
        assertEquals("127.0.0.1", IMDnsManager.parse(HOST));
        InetAddress[] ips = IMDnsManager.lookup(HOST);
        assertEquals("127.0.0.1", ips[0].getHostAddress());
        // A second lookup returns the very same array instance, which shows it came from the
        // cache.
        assertSame(ips, IMDnsManager.lookup(HOST));
    }

    @Test
    public void anEntryLastsForItsTtlUnderItsTagAndFailuresAndZeroTtlsAreNotCached() throws Exception {
        InetAddress[] ips = IMDnsManager.lookup(HOST, 7, 300);
        assertSame(ips, IMDnsManager.lookup(HOST, 7, 300));
        // Tag 8 is a separate key and resolves afresh; after 400 ms the 300 ms entry under tag 7
        // has expired, giving a new array with the same addresses.
        assertNotSame(ips, IMDnsManager.lookup(HOST, 8, 300));
        Thread.sleep(400);
        InetAddress[] again = IMDnsManager.lookup(HOST, 7, 300);
        assertNotSame(ips, again);
        assertArrayEquals(ips, again);

        // A TTL of 0 is never cached, so each call gives a new array, and a name that fails to
        // resolve leaves no entry either.
        assertNotSame(IMDnsManager.lookup("gcm.server.example", 0, 0), IMDnsManager.lookup("gcm.server.example", 0, 0));
        assertFalse(IMDnsManager.mDnsCaches.containsKey("gcm.server.example|0"));
        assertNull(IMDnsManager.parse("unknown.im-service.example"));
        assertFalse(IMDnsManager.mDnsCaches.containsKey("unknown.im-service.example|0"));
    }
}
