/*
 * Fetches a configuration text for a host on a background thread, parses its JSON into a table of
 * CMUrlReplaceConfigData entries (each mapping old URLs to backup URLs plus GET/POST flags), and
 * hands listeners the entry that fits the current network. getConfig answers at once from cached
 * content, or else queues the listener and calls queryConfig. mIsPending lets only one query run
 * at a time, and onConfigQueryCompleted serves every queued listener when it ends. Entries are
 * picked through mNets keys built from "W_" plus a SIM country code on Wi-Fi, or plus MCC and MNC
 * on mobile, with "W_?" as the fallback.
 */
package com.im.imtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.im.imcore.IMCore;
import com.im.imlogic.IMBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUrlReplaceConfigManager {
	/**
	 * 查询配置数据所用的域名
	 */
	private final static String URL_REPLACE_CONFIG_DOMAIN = "c2.urlconfig.example";
	/**
	 * Non-empty content shorter than this is first tried as an integer server error code, so
	 * content "-5" reaches listeners as result -5 instead of being parsed as JSON.
	 */
	private final static int MIN_CONFIG_RESULT_LENGTH = 32;
	
	/**
	 * volatile so that the double-checked locking in sharedInstance never hands out a reference
	 * before the constructor has finished.
	 */
	public static volatile IMUrlReplaceConfigManager _singleton;
	/**
	 * 获取单例对象
	 * @return
	 */
	public static IMUrlReplaceConfigManager sharedInstance() {
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both saw null from each creating an instance.
		if (_singleton == null) {
			synchronized(IMUrlReplaceConfigManager.class) {
				if (_singleton == null) {
					_singleton = new IMUrlReplaceConfigManager();
				}
			}
		}
		return _singleton;
	}
	
	/**
	 * 获取云端配置数据
	 * @param context		上下文
	 * @param host			配置的域名
	 * @param manager		将数据设置到哪里去
	 * @return				是否成功，不成功也可能会回调监听器
	 */
	public static boolean queryConfig(final Context context, final String host, final IMUrlReplaceConfigManager manager) {
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		if (manager == null) {
			return false;
		}
		// Only one caller wins this swap; a losing caller gets false, but its listener, already
		// queued by getConfig, is still served when the running query completes.
		if (!manager.mIsPending.compareAndSet(false, true)) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the new thread, so the caller never blocks on this call.
				String content = IMCore.parseDomainTxtConfig(host);
				boolean isValid = false;
				// If short content does not parse as an integer, isValid stays false and it falls
				// through to be parsed as JSON below.
				if (!TextUtils.isEmpty(content) && content.length() < MIN_CONFIG_RESULT_LENGTH) {
					int errorCode = 0; 
					try {
						errorCode = Integer.parseInt(content);
						isValid = true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if (isValid) {
						// Every exit of this thread must clear mIsPending, or no later query could
						// ever start: onConfigQueryCompleted clears it.
						manager.onConfigQueryCompleted(context, errorCode);
						return;
					}
				}
				// Null or empty content becomes result -20000.
				if (TextUtils.isEmpty(content)) {
					manager.onConfigQueryCompleted(context, -20000);
					return;
				}
				// Any non-zero code from the JSON parse becomes -30000; on success mContent is
				// set, so later getConfig calls skip the query.
				if (manager.initialize(content) != 0) {
					manager.onConfigQueryCompleted(context, -30000);
					return;
				}
				manager.onConfigQueryCompleted(context, 0);
			}
		}).start();
		// true only means the worker thread started, not that configuration was loaded.
		return true;
	}
	
	/**
	 * 监听器
	 *
	 */
	public static interface CMUrlReplaceConfigQueryListener {
		/**
		 * 回调函数
		 * @param result		查询结果
		 * @param isWifi	是用WIFI还是流量   	true:WIFI	false:流量
		 * @param countrySimIso			SIM卡所属的国家
		 * @param mcc			MCC
		 * @param mnc			MNC
		 * @param data			如果查询成功结果就是查询得到的数据
		 */
		void onCMUrlReplaceConfigQueryResult(int result, boolean isWifi, String countrySimIso, String mcc, String mnc, CMUrlReplaceConfigData data);
	}
	
	/**
	 * Config的Data
	 *
	 */
	public static class CMUrlReplaceConfigData {
		/**
		 * Stays null when the config has no "wraps" array or no wrap key resolves to an old URL;
		 * it can be an empty list if such keys had no resolvable new URL.
		 */
		public List<Pair<String, CMUrlReplaceUrlData>> mReplaces;
		public String mCheck;
		public String mSwitch;
		
		/**
		 * 是否需要校验
		 * @return
		 */
		public boolean isNeedCheck() {
			if (TextUtils.isEmpty(mCheck)) {
				return false;
			}
			// Only the exact text "1" enables the check; "true" or "2" do not.
			return "1".contentEquals(mCheck);
		}
		/**
		 * 是否需要切换
		 * @return
		 */
		public boolean isNeedSwitch() {
			if (TextUtils.isEmpty(mSwitch)) {
				return false;
			}
			return "1".contentEquals(mSwitch);
		}
		
		/**
		 * 初始化数据
		 * @param config	配置数据 
		 * @param defaultMethod 		优先使用的http协议， 是get还是post或者都可以
		 * @param methods		设置每个域名优先使用的http协议数据
		 * @param olds			老的域名
		 * @param news			新的域名
		 * @param wraps			域名配对
		 * @return
		 */
		public int initialize(JSONObject config, long defaultMethod, JSONObject methods, JSONObject olds, JSONObject news, JSONObject wraps) {
			// These failures return before any field is written, so a rejected call leaves the
			// object unchanged.
			if (config == null) {
				return -1;
			}
			if (olds == null || olds.length() <= 0) {
				return -2;
			}
			if (news == null || news.length() <= 0) {
				return -3;
			}
			if (wraps == null || wraps.length() <= 0) {
				return -4;
			}
			mCheck = config.optString("check");
			mSwitch = config.optString("switch");
			// Example: config {"wraps":["a"]}, wraps {"a":{"k1":["n1","n2"]}}, olds {"k1":"x"},
			// news {"n1":"y"} gives one pair ("x", backups ["y"]); "n2" has no entry in news and
			// is skipped.
			JSONArray arrays = config.optJSONArray("wraps");
			// A config without a "wraps" array still counts as success, with mReplaces left null.
			if (arrays == null) {
				return 0;
			}
			for (int i = 0; i < arrays.length(); i++) {
				String wrap = arrays.optString(i);
				if (TextUtils.isEmpty(wrap)) {
					continue;
				}
				JSONObject repls = wraps.optJSONObject(wrap);
				if (repls == null || repls.length() <= 0) {
					continue;
				}
				Iterator<String> iter = repls.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String oldUrl = olds.optString(key);
					if (TextUtils.isEmpty(oldUrl)) {
						continue;
					}
					JSONArray newUrlIds = repls.optJSONArray(key);
					List<String> list = new ArrayList<String>();
					if (newUrlIds != null) {
						for (int j = 0; j < newUrlIds.length(); j++) {
							String id = newUrlIds.optString(j);
							if (TextUtils.isEmpty(id)) {
								continue;
							}
							String newUrl = news.optString(id);
							if (TextUtils.isEmpty(newUrl)) {
								continue;
							}
							list.add(newUrl);
						}
					}
					if (mReplaces  == null) {
						mReplaces = new ArrayList<Pair<String, IMUrlReplaceConfigManager.CMUrlReplaceUrlData>>();
					}
					// Keys whose new-URL ids all fail to resolve add no pair.
					if (list.isEmpty()) {
						continue;
					}
					CMUrlReplaceUrlData data = new CMUrlReplaceUrlData();
					// Starts from the default method and is overridden by methods[key] only when
					// that text parses as a long.
					data.mMethods = defaultMethod;
					data.mBackupUrls = list;
					if (methods != null && methods.length() > 0) {
						String method = methods.optString(key);
						if (!TextUtils.isEmpty(method)) {
							try {
								data.mMethods = Long.parseLong(method);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Pairs keep the order of the wraps array, and the same old URL can appear
					// more than once if several wraps name it.
					mReplaces.add(new Pair<String, CMUrlReplaceUrlData>(oldUrl, data));
				}
			}
			return 0;
		}
	}
	
	/**
	 * Url的配置
	 *
	 */
	public static class CMUrlReplaceUrlData {
		public List<String> mBackupUrls;
		public long mMethods;
		/**
		 * 是否用get包装
		 * @return
		 */
		public boolean isEnableGet() {
			// mMethods 1 means GET only, 2 POST only, 3 both; any other value enables neither, so
			// the default 2 gives POST only.
			return 1 == mMethods || 3 == mMethods;
		}
		/**
		 * 是否用post包装
		 * @return
		 */
		public boolean isEnablePost() {
			return 2 == mMethods || 3 == mMethods;
		}
	}
	
	/**
	 * Listeners are copied and cleared under the lock that getConfig queues them under, and the
	 * query stops pending there too, so a listener queued after the copy starts a new query. They
	 * are called outside the lock. Each one gets the error code or, on success, the data for the
	 * current network.
	 */
	private void onConfigQueryCompleted(Context context, int result) {
		List<CMUrlReplaceConfigQueryListener> listeners = new ArrayList<CMUrlReplaceConfigQueryListener>();
		int i = 0;
		synchronized (mPendingListeners) {
			listeners.addAll(mPendingListeners);
			mPendingListeners.clear();
			mIsPending.set(false);
		}
		for(i = 0; i < listeners.size(); i++) {
			CMUrlReplaceConfigQueryListener item = listeners.get(i);
			if (0 != result) {
				item.onCMUrlReplaceConfigQueryResult(result, false, null, null, null, null);
			} else {
				// Runs on the query thread, so these listeners are called back off the thread that
				// called getConfig.
				getConfigReal(context, item);
			}
		}
	}
	
	/**
	 * MCC is the first three characters of the IMSI and MNC the next two, so an IMSI starting
	 * "12345" gives "123" and "45".
	 */
	@SuppressLint("MissingPermission")
	private boolean getConfigReal(Context context, CMUrlReplaceConfigQueryListener listener) {
		if (listener == null) {
			return false;
		}
		// The branches below treat TYPE_WIFI or any value of 1000 or more as Wi-Fi, other positive
		// values as mobile, and zero or less as no network.
		int networkType = IMBaseHelper.getInstance().getNetworkType();
		String mcc = null;
		String mnc = null;
		String countrySimIso = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.getNetworkCountryIso();
			countrySimIso = telephonyManager.getSimCountryIso();
			String imsi = null;
            try {
            	// getSubscriberId throws SecurityException without phone-state permission; it is
            	// caught so MCC and MNC can come from the SIM info below.
            	imsi = telephonyManager.getSubscriberId();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(imsi)) {
				//不能保证所有IMSI都是标准的吧。。。。
            	mcc = imsi.substring(0, 3);
            	mnc = imsi.substring(3, 5);
            }
		}
		if (TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)) {
			// Used only when the IMSI gave no MCC or MNC; the first sim_mcc_mnc entry is split the
			// same 3+2 way.
			IMBaseHelper.IMSimCardInfo simCardInfo = new IMBaseHelper.IMSimCardInfo(true);
			if (!simCardInfo.invalid()) {
				String mcc_mnc = simCardInfo.sim_mcc_mnc[0];
				if (!TextUtils.isEmpty(mcc_mnc)) {
					mcc = mcc_mnc.substring(0, 3);
					mnc = mcc_mnc.substring(3, 5);
				}
			}
		}
		CMUrlReplaceConfigData tempData = null;
		if (ConnectivityManager.TYPE_WIFI != networkType && networkType < 1000) {
			if (networkType > 0) {	//流量
				tempData = getWrapUrlDataByMobile(mcc, mnc);
				if (tempData != null) {
					listener.onCMUrlReplaceConfigQueryResult(0, false, countrySimIso, mcc, mnc, tempData);
					return true;
				}
				// Falls back to the "W_?" entry and still reports result 0, so listeners can get 0
				// with null data and must check it.
				tempData = getWrapUrlDataByMobile(null, null);
				listener.onCMUrlReplaceConfigQueryResult(0, false, countrySimIso, mcc, mnc, tempData);
				return true;
			} else {	//无网络
				// -40000 marks no network; no data is looked up.
				listener.onCMUrlReplaceConfigQueryResult(-40000, false, countrySimIso, mcc, mnc, null);
				return false;
			}
		} else {	//WIFI
			tempData = getWrapUrlDataByWifi(countrySimIso);
			// The "W_?" retry is only needed when a country was given, since an empty country
			// already looked up "W_?".
			if (tempData == null && !TextUtils.isEmpty(countrySimIso)) {
				tempData = getWrapUrlDataByWifi(null);
			}
			listener.onCMUrlReplaceConfigQueryResult(0, true, countrySimIso, mcc, mnc, tempData);
			return true;
		}
	}
	
	/**
	 * 初始化数据
	 * @param content
	 * @return
	 */
	private int initialize(String content) {
		// Returns -1 for empty text, -2 for bad JSON, -3 for no "fvers", and -4 when "fvers" lacks
		// "1"; mContent is set only at the end, so getConfig keeps querying until a parse
		// succeeds.
		if (TextUtils.isEmpty(content)) {
			return -1;
		}
		JSONObject object = null;
		try {
			object = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (object == null) {
			return -2;
		}
		mTimestamp = object.optLong("tm");
		mFormatVersions = object.optJSONArray("fvers");
		if (mFormatVersions == null || mFormatVersions.length() <= 0) {
			return -3;
		}
		boolean isDataSetVersionValid = false;
		for (int i = 0; i < mFormatVersions.length(); i++) {
			String version = mFormatVersions.optString(i);
			if (version == null) {
				continue;
			}
			if (version.contentEquals("1")) {
				isDataSetVersionValid = true;
				break;
			}
		}
		if (!isDataSetVersionValid) {
			return -4;
		}
		mConfigUrls = object.optJSONArray("urls");
		mOlds = object.optJSONObject("olds");
		mNews = object.optJSONObject("news");
		mWraps = object.optJSONObject("wraps");
		mMethods = object.optJSONObject("methods");
		mConfigs = object.optJSONObject("cfgs");
		mCountrys = object.optJSONObject("countrys");
		mNets = object.optJSONObject("nets");
		// POST (2) is the default unless methods.def parses as a long.
		long method = 2;
		if (mMethods != null && mMethods.length() > 0) {
			String temp = mMethods.optString("def");
			if (!TextUtils.isEmpty(temp)) {
				try {
					method = Long.parseLong(temp);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (mConfigs != null && mConfigs.length() > 0) {
			// A fresh map replaces the old table on each parse that gets this far.
			mConfigTable = new HashMap<String, IMUrlReplaceConfigManager.CMUrlReplaceConfigData>();
			Iterator<String> iter = mConfigs.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject entry = mConfigs.optJSONObject(key);
				if (entry == null || entry.length() <= 0) {
					continue;
				}
				CMUrlReplaceConfigData data = new CMUrlReplaceConfigData();
				// Every entry shares the same olds, news and wraps objects, so if any of them is
				// missing the first entry fails and the table stays empty.
				if (data.initialize(entry, method, mMethods, mOlds, mNews, mWraps) != 0) {
					// 遇到无效的配置项就停止解析，已解析的部分仍然保留
					break;
				}
				mConfigTable.put(key, data);
			}
		}
		mContent = content;
		return 0;
	}
	
	/**
	 * 获取配置数据
	 * @param context 上下文
	 * @param listener 监听器
	 * @return
	 */
	public boolean getConfig(Context context, CMUrlReplaceConfigQueryListener listener) {
		if (context == null) {
			return false;
		}
		if (listener == null) {
			return false;
		}
		// Empty content means nothing has loaded yet, or release has run.
		if (TextUtils.isEmpty(mContent)) {
			synchronized(mPendingListeners) {
				mPendingListeners.add(listener);
			}
			// The listener is queued before the query starts, so it is served even when another
			// query is already pending and this call returns false.
			return queryConfig(context, URL_REPLACE_CONFIG_DOMAIN, this);
		}
		// With cached content, the listener is called back on this thread before getConfig
		// returns.
		return getConfigReal(context, listener);
	}
	
	/**
	 * 释放
	 */
	public void release() {
		// Clears the parsed data so the next getConfig queries again; mIsPending and the queued
		// listeners are left as they are.
		mContent = null;
		mTimestamp = 0;
		mConfigUrls = null;
		mNets = null;
		mCountrys = null;
		mConfigs = null;
		mWraps = null;
		mOlds = null;
		mNews = null;
		mDefault = null;
		mConfigTable = null;
	}
	
	/**
	 * 配置文件的时间戳
	 * @return
	 */
	public long getConfigTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * 如果配置数据查不到的话，提供的一些云端配置域名
	 * @return 如果查不到请设置成Null或者注释，不要返回空数组
	 */
	public String[] getConfigWrapUrls() {
		// Each entry is read with optString, which turns non-string values into text; null is
		// returned instead of an empty array.
		if (mConfigUrls != null && mConfigUrls.length() > 0) {
			String[] urls = new String[mConfigUrls.length()];
			for (int i = 0; i < mConfigUrls.length(); i++) {
				urls[i] = mConfigUrls.optString(i);
			}
			return urls;
		}
		return null;
	}
	
	/**
	 * 默认的域名配置，如果没有配置的话，请不要配置无效的数据，会影响效率
	 * @return 可以什么都不配置
	 */
	public CMUrlReplaceConfigData getWrapUrlDataDefault() {
		// The entry found under the "def" key is cached in mDefault; if there is none, the lookup
		// runs again on each call.
		if (mDefault != null) {
			return mDefault;
		}
		if (mConfigTable == null || mConfigTable.isEmpty()) {
			return null;
		}
		mDefault = mConfigTable.get("def");
		return mDefault;
	}
	
	/**
	 * 根据国家获得域名转换数据，一定要检查数据
	 * @param country 根据IMSI获得的国家
	 * @return 返回 CMUrlReplaceConfigData
	 */
	public CMUrlReplaceConfigData getWrapUrlDataByCountry(String country) {
		if (mCountrys == null || mCountrys.length() <= 0) {
			return null;
		}
		if (mConfigTable == null || mConfigTable.isEmpty()) {
			return null;
		}
		// Keys in mCountrys have no prefix: "us" becomes "US", and an all-digit value such as
		// "123" becomes "?".
		String key = TextUtils.isDigitsOnly(country) ? "?" : country.toUpperCase();
		String index = mCountrys.optString(key);
		if (TextUtils.isEmpty(index)) {
			return null;
		}
		CMUrlReplaceConfigData data = mConfigTable.get(index);
		if (data == null) {
			return null;
		}
		return data;
	}
	
	/**
	 * 根据国家码获得WIFI的信息
	 * @param country 国家码
	 * @return 返回 CMUrlReplaceConfigData
	 */
	public CMUrlReplaceConfigData getWrapUrlDataByWifi(String country) {
		if (mNets == null || mNets.length() <= 0) {
			return null;
		}
		if (mConfigTable == null || mConfigTable.isEmpty()) {
			return null;
		}
		String key = "W_";
		if (TextUtils.isEmpty(country)) {
			key += "?";
		} else {
			key += country.toUpperCase();
		}
		// Example: country "us" gives key "W_US".
		String index = mNets.optString(key.toUpperCase());
		if (TextUtils.isEmpty(index)) {
			return null;
		}
		CMUrlReplaceConfigData data = mConfigTable.get(index);
		if (data == null) {
			return null;
		}
		return data;
	}
	
	/**
	 * 根据Mobile的Mcc和Mnc获取当前网络信息
	 * @param mcc	mcc值
	 * @param mnc	mnc值
	 * @return 返回 CMUrlReplaceConfigData
	 */
	public CMUrlReplaceConfigData getWrapUrlDataByMobile(String mcc, String mnc) {
		if (mNets == null || mNets.length() <= 0) {
			return null;
		}
		if (mConfigTable == null || mConfigTable.isEmpty()) {
			return null;
		}
		String key = "W_";
		if (TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)) {
			key += "?";
		} else {
			// Example: mcc "123" and mnc "45" give "W_12345"; this shares the "W_" prefix with
			// Wi-Fi keys, so mNets holds both kinds.
			key = key + mcc;
			key = key + mnc;
		}
		String index = mNets.optString(key.toUpperCase());
		if (TextUtils.isEmpty(index)) {
			return null;
		}
		CMUrlReplaceConfigData data = mConfigTable.get(index);
		if (data == null) {
			return null;
		}
		return data;
	}
	
	/**
	 * 根据IMSI获得MCC和MNC的信息
	 * @param imsi IMSI
	 * @return 返回 CMUrlReplaceConfigData
	 */
	public CMUrlReplaceConfigData getWrapUrlDataByMobileIMSI(String imsi) {
		if (mNets == null || mNets.length() <= 0) {
			return null;
		}
		if (mConfigTable == null || mConfigTable.isEmpty()) {
			return null;
		}
		// IMSI keys use the "I_" prefix followed by the whole IMSI, or "I_?" when none is given.
		String key = "I_";
		if (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(imsi)) {
			key += "?";
		} else {
			key = key + imsi;
		}
		String index = mNets.optString(key.toUpperCase());
		if (TextUtils.isEmpty(index)) {
			return null;
		}
		CMUrlReplaceConfigData data = mConfigTable.get(index);
		if (data == null) {
			return null;
		}
		return data;
	}
	
	/**
	 * true from the moment queryConfig wins the swap until onConfigQueryCompleted clears it.
	 */
	public final AtomicBoolean mIsPending = new AtomicBoolean(false);
	/**
	 * Guarded by its own monitor in both getConfig and onConfigQueryCompleted.
	 */
	public final List<CMUrlReplaceConfigQueryListener> mPendingListeners = new ArrayList<CMUrlReplaceConfigQueryListener>();
	/**
	 * Non-empty only after a successful parse; getConfig uses it as the loaded flag.
	 */
	public String mContent = null;
	public long mTimestamp;
	public JSONArray mFormatVersions;
	public JSONArray mConfigUrls;
	public JSONObject mOlds;
	public JSONObject mNews;
	public JSONObject mNets;
	public JSONObject mCountrys;
	public JSONObject mWraps;
	public JSONObject mMethods;
	public JSONObject mConfigs;
	public CMUrlReplaceConfigData mDefault;
	/**
	 * Keyed by the names under "cfgs"; the values stored in mNets and mCountrys are these names.
	 */
	public Map<String, CMUrlReplaceConfigData> mConfigTable;
}
