/*
 * Resolves host names through InetAddress and keeps the results in a shared map keyed by host and
 * tag, where each entry is valid for a caller-chosen number of milliseconds. lookup checks
 * getCache first, resolves on a miss, and stores any non-empty result through setCache. parse
 * reduces lookup to the first address as text. setDnsCacheTTL sets the JVM's positive and negative
 * address-cache TTL properties to zero.
 */
package com.im.imtools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public class IMDnsManager {
	
	public static class CMDnsCache {
		public String host = null;
		public InetAddress ips[] = null;
		public long timeout = 0;
		public long beginTimeStamp = 0;
		public long endTimeStamp = 0;
		public boolean mPending = false;
		
		/**
		 * An entry expires once its distance from endTimeStamp, in either direction, reaches
		 * timeout ms, so a clock set backward also expires it. With timeout 30000, an entry stored
		 * at t and checked at t+30000 is already stale.
		 */
		public boolean isTimeout() {
			long off = Math.abs(System.currentTimeMillis() - endTimeStamp);
			
			if (off >= timeout) {
				return true;
			}
			
			return false;
		}
	};
	
	/**
	 * Keys are host + "|" + tag, for example "example.com|0". Gets and puts in this class run
	 * while holding this map's monitor.
	 */
	public static final Map<String, CMDnsCache> mDnsCaches = new HashMap<String, CMDnsCache>();

	public static boolean setDnsCacheTTL() {
		Security.setProperty("networkaddress.cache.ttl", String.valueOf(0));
		Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(0));
		return true;
	}

	public static String parse(String host) {
		InetAddress ips[] = null;
		
		ips= lookup(host);
		if (ips != null && ips.length > 0) {
			return ips[0].getHostAddress();
		}
		return null;
	}

	public static InetAddress[] lookup(String host) {
		// Uses tag 0 and a 30 s cache lifetime.
		return lookup(host, 0, 30 * 1000);
	}

	public static InetAddress[] lookup(String host, int tag, long tmo) {
		InetAddress ips[] = null;
		CMDnsCache cache = null;

		if (host == null || host.isEmpty()) {
			return null;
		}

		// A tmo of zero or below bypasses the cache both ways: nothing is read here and nothing is
		// stored after resolution.
		if (tmo > 0) {
			cache = getCache(host, tag, tmo);
			if (cache != null) {
				return cache.ips;
			}
		}

		// Resolution errors are printed and swallowed, so ips stays null. Callers therefore get
		// null for bad input and for unresolvable names alike, and failures are never cached.
		try {
			ips = InetAddress.getAllByName(host);
		} 
		catch (UnknownHostException exp) {
			exp.printStackTrace();
		}
		catch (Exception exp) {
			exp.printStackTrace();
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}

		if (ips != null && ips.length > 0) {
			if (tmo > 0) {
				setCache(ips, host, tag, tmo);
			}
		}

		return ips;
	}

	public static CMDnsCache getCache(String host, int tag, long tmo) {
		String key = null;
		CMDnsCache cache = null;

		if (!(host  != null && !host.isEmpty())) {
			return null;
		}

		key = host + "|" + tag;
		synchronized (mDnsCaches) {
			cache = mDnsCaches.get(key);
			if (cache == null) {
				return null;
			} 
		}

		// An expired entry stays in the map and is reported as a miss; the next successful lookup
		// overwrites it.
		if (cache.isTimeout()) {
			return null;
		}

		return cache;
	}

	public static boolean setCache(InetAddress ips[], String host, int tag, long tmo) {
		CMDnsCache cache = null;
		String key = null;

		if (ips == null || ips.length <= 0) {
			return false;
		}

		if (!(host != null && !host.isEmpty())) {
			return false;
		}

		key = host + "|" + tag;
		cache = new CMDnsCache();
		cache.host = host;
		cache.ips = ips;
		cache.timeout = tmo;
		// Marks when the result was stored; isTimeout measures the lifetime from here.
		cache.endTimeStamp = System.currentTimeMillis();

		synchronized (mDnsCaches) {
			mDnsCaches.put(key, cache);
		}

		return true;
	}

}
