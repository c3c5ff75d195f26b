/*
 * Logs each debug message it gets, then, if IMJsonHelper parses its content into a string map with
 * a non-empty "ping" entry, pings that host in the background.
 */
package com.im.imtools;

import com.im.imcore.IMCore;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.IMMsg;

import java.util.Map;

/**
 * Handles the internal debugging messages (subType 101). The message goes to the IM log, and the
 * diagnosis that its key/value content asks for is run: a "ping" host is pinged with IMPingTest,
 * on a thread of its own, and the result is logged by CMPingContext.show().
 */
public final class IMDebuger {
	public static final int PING_COUNT = 3;
	public static final int PING_TIMEOUT = 5 * 1000;

	public static void handle(IMMsg msg) {
		if (null == msg) {
			return;
		}

		final String content = msg.getMsgContent();
		IMCore.writeLogContent(true, "IM_DEBUG_MESSAGE FROM(" + msg.fromID + ") TO(" + msg.toID + ") ID(" + msg.cmsgid + "," + msg.smsgid + ") CONTENT(" + content + ")");

		Map<String, String> args = IMJsonHelper.toStringKVMap(content);
		// Content that gives no map ends the handling after the log line.
		if (null == args) {
			return;
		}

		final String host = args.get("ping");
		if (null == host || host.isEmpty()) {
			return;
		}

		// The ping runs on its own named thread, so handle returns without waiting through up to
		// three pings of 5 s each.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IMPingTest.CMPingContext context = IMPingTest.ping(host, PING_COUNT, PING_TIMEOUT);
				if (null != context) {
					context.show();
				}
			}
		}, "IM_DEBUG_PING").start();
	}
}
