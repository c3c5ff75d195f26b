/*
 * Runs IMPingTest.ping against loopback and checks the CMPingContext it fills, the timeout path,
 * CMPingContext.refresh on hand-written iputils output, and IMDebuger's handling of a debug
 * message that names a host. setUp prepares the helper, cache path and logging before every test,
 * so the tests can search ImTestHost.imLog() for the lines that show() and IMDebuger write.
 */
package com.im.imtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMCore;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.ImTestHost;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMPingTest with iputils' ping on 127.0.0.1, and IMDebuger's ping message. */
@RunWith(RobolectricTestRunner.class)
public class PingTest {
    @Before
    public void setUp() {
        // The application goes in first, since the cache path on the next line is read from the
        // same helper.
        IMBaseHelper.getInstance().setApplication(ImTestHost.app());
        IMCore.setCachePath(IMBaseHelper.getInstance().getDiskBasePath());
        // Logging must be on, or the CMPING and IM_DEBUG_MESSAGE lines searched for below would
        // not appear in the log.
        IMCore.setLogState(true);
        ImTestHost.signApp();
    }

    @Test
    public void pingFillsTheContextFromEachReplyAndShowLogsTheSummary() {
        // Two packets with a timeout of 3000 ms, which is enough for two replies on loopback.
        IMPingTest.CMPingContext context = IMPingTest.ping("127.0.0.1", 2, 3000);

        assertEquals(0, context.ecode);
        assertEquals("127.0.0.1", context.ip);
        assertEquals(2, context.packets);
        assertEquals(2, context.received);
        assertEquals(0.0, context.loss, 0);
        // Only the order min <= avg <= max is checked, since loopback times vary from run to run.
        assertTrue(context.delay_min <= context.delay_avg && context.delay_avg <= context.delay_max);
        assertEquals(2, context.items.size());
        for (int i = 0; i < 2; i++) {
            // Each reply line reads "64 bytes from ...", and its sequence counts from 1, so items
            // hold seq 1 and 2.
            assertEquals(64, context.items.get(i).size);
            assertEquals(i + 1, context.items.get(i).seq);
            assertTrue(context.items.get(i).ttl > 0);
        }
        context.show();
        // The whole log is passed as the failure message, so a mismatch shows what was written
        // instead.
        assertTrue(ImTestHost.imLog(), ImTestHost.imLog().contains("CMPING TARGET(127.0.0.1) CNAME(127.0.0.1) IP(127.0.0.1) PACKETS(2) RECEIVED(2) LOSS(0.0)"));
    }

    @Test
    public void theTimeoutInMillisecondsEndsPingBeforeTheCountAndLeavesTheOutputUnparsed() {
        long begin = System.currentTimeMillis();
        // Ten packets at one a second cannot finish within 1000 ms, so ping is cut short; the 5 s
        // bound shows that the timeout ended it rather than the count.
        IMPingTest.CMPingContext context = IMPingTest.ping("127.0.0.1", 10, 1000);

        assertTrue(System.currentTimeMillis() - begin < 5000);
        // ecode 200 keeps the raw output in content, but nothing is parsed into it: ip stays null
        // and items stay empty.
        assertEquals(200, context.ecode);
        assertTrue(context.content.toString().contains("packets transmitted"));
        assertNull(context.ip);
        assertTrue(context.items.isEmpty());

        // A count of 1001 gives null rather than a context.
        assertNull(IMPingTest.ping("127.0.0.1", 1001, 1000));
        // One packet with a timeout of 10 * 1000 ms gives ecode 1, not 0.
        assertEquals(1, IMPingTest.ping("127.0.0.1", 1, 10 * 1000).ecode);
    }

    @Test
    public void refreshParsesLossAndSkipsWhatIsNoReplyAndReportsTheStageThatFails() {
        IMPingTest.CMPingContext context = new IMPingTest.CMPingContext();
        context.target = "10.0.0.1";
        // Header, body and footer follow iputils' layout, so that dropping one of them shows which
        // stage of refresh fails.
        String header = "PING 10.0.0.1 (10.0.0.1) 56(84) bytes of data.\n";
        String body = "64 bytes from 10.0.0.1: icmp_seq=1 ttl=63 time=12.7 ms\n"
                + "From 10.0.0.9 icmp_seq=2 Destination Host Unreachable\n"
                + "64 bytes from 10.0.0.1: icmp_seq=3 ttl=63 time=3 ms\n";
        String footer = "\n--- 10.0.0.1 ping statistics ---\n"
                + "4 packets transmitted, 2 received, 50% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 3.010/7.855/12.700/4.845 ms\n";

        // Times are truncated, not rounded: 12.7 gives 12, avg 7.855 gives 7, max 12.700 gives 12
        // and mdev 4.845 gives 4.
        assertEquals(0, context.refresh(header + body + footer));
        assertEquals("10.0.0.1", context.ip);
        assertEquals(2, context.items.size());
        assertEquals(12, context.items.get(0).time);
        assertEquals(3, context.items.get(1).seq);
        assertEquals(4, context.packets);
        assertEquals(2, context.received);
        // Loss is read from "50% packet loss" in the footer; it is not worked out from 2 of 4.
        assertEquals(50.0, context.loss, 0);
        assertEquals(3, context.delay_min);
        assertEquals(7, context.delay_avg);
        assertEquals(12, context.delay_max);
        assertEquals(4, context.delay_mdev);

        // Each failing stage has its own code: empty text gives -2, a missing PING header gives
        // -20 and a missing statistics footer gives -40.
        assertEquals(-2, context.refresh(""));
        assertEquals(-20, context.refresh(body + footer));
        assertEquals(-40, context.refresh(header + body));
    }

    @Test
    public void aDebugMessageNamingAPingHostLogsItsPing() throws Exception {
        IMMsg msg = new IMMsg();
        msg.subType = IMMsg.IM_SUBTYPE_DEBUG;
        msg.fromID = "ops";
        msg.toID = "dora";
        // The content is JSON whose "ping" key names the host to ping.
        msg.msgContent = "{\"ping\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8);

        IMDebuger.handle(msg);

        // The FROM/TO line is logged before handle returns, but the ping runs later, so the loop
        // below polls the log every 50 ms for up to 15 s.
        assertTrue(ImTestHost.imLog().contains("IM_DEBUG_MESSAGE FROM(ops) TO(dora)"));
        long end = System.currentTimeMillis() + 15000;
        while (!ImTestHost.imLog().contains("CMPING TARGET(127.0.0.1)")) {
            assertTrue("no CMPING line:\n" + ImTestHost.imLog(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // A ping started from a debug message sends three packets, unlike the two that the first
        // test asks for.
        assertTrue(ImTestHost.imLog(), ImTestHost.imLog().contains("IP(127.0.0.1) PACKETS(3) RECEIVED(3) LOSS(0.0)"));
    }
}
