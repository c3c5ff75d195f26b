/*
 * Serves as the one entry point of the IM client. A lazily created singleton holds the
 * configuration and the logic object, and most public calls check that state before passing work
 * to the core, the logic, the local message database or the HTTP helpers. initialize fills the
 * config and application data and sets up the core and the logic. It then starts a worker thread
 * that samples the network and calls the logic's handle with the result, in a loop, until stop
 * moves the work state from 1 to 2. login and logout set and clear the user id that most message,
 * session and history calls need, and error codes from lower layers are shifted (times ten, minus
 * 10000 or minus 1000000) before they are returned.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.im.configManager.LVConfigInfo;
import com.im.configManager.LVConfigManager;
import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LvImLogs;
import com.im.imlogic.utils.SystemUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LVIMSDK {
    public final String TAG = "LVIMSDK";
    /**
     * Passed as the session type to the remote history query in queryRemoteSessionMessage.
     */
    public final static String TYPE_PRIVATE = "private";
    /**
     * Passed together with TYPE_PRIVATE as the day count of the remote history query.
     */
    public static final int DEFAULT_DAYS = 20;


    /**
     * Used by requestDebugToken. onFailed runs on the caller's thread when debug mode is off, and
     * otherwise runs from the HTTP helper's callback.
     */
    public interface RequestDebugTokenListener {
        void onSucceed(String token);
        void onFailed(Exception e);
    }
    /**
     * Action codes sent with reportPushAction: 1 when uploadPushToken reports a token, and 2 when
     * logout reports the stored token again.
     */
    public final static int ACTION_PUSH_LOGIN = 1;
    public final static int ACTION_PUSH_LOGOUT= 2;
    /**
     * Time of the last full network sample. updateNetworkState compares it with the span it is
     * given to decide whether to sample again or to answer from the cached values.
     */
    public long mUpdateNetworkTime;
    /**
     * Volatile so the double-checked locking in sharedInstance never hands out a half-built
     * instance.
     */
    public static volatile LVIMSDK mInstance; //单例
    /**
     * Set in the constructor and nulled by release. Most methods check it first and return their
     * own "no config" code when it is null.
     */
    public IMConfig mConfig;
    /**
     * Created in the constructor and nulled by release. The worker loop calls its handle method on
     * every pass.
     */
    public IMLogic mLogic;
    /**
     * Non-null from start until a stop that sees the loop exit. While it is set, start returns -3,
     * and the message and database calls treat null as "not started".
     */
    public Thread mWorkThread;
    /**
     * 0 means idle, 1 means an initialize is running and 2 means initialized. initialize resets it
     * to 0 on every failure after its guard, and release resets it too.
     */
    public AtomicInteger mInitializeState = new AtomicInteger(0);
    /**
     * 0 means no loop is running, 1 means the loop is running and 2 means a stop was requested.
     * Only the runnable sets it back to 0, when it leaves its loop.
     */
    public AtomicInteger mWorkState = new AtomicInteger(0);
    public boolean mIsIMConnected;
    /**
     * True between a login that passed its guard and the next logout. It stays true if the logic's
     * login fails, so a second login returns -6 until logout is called.
     */
    public AtomicBoolean mIsInvokedLogin = new AtomicBoolean(false);
    //用于处理网络状态变化
    public String mPushToken;
    /**
     * The values from the last full sample. The next sample compares against them to detect a
     * change, and the initial strengths of 10000 match the defaults used when no network info is
     * returned.
     */
    public int mLastNetworkType = 0;
    public boolean mLastNetworkAvailable;
    public int mLastWifiStrengths = 10000;
    public int mLastMobileStrengths = 10000;
    /**
     * Set by a full sample that detects a change, and cleared by the next full sample that finds
     * nothing new, after the connection has been reset.
     */
    public int mIsNetworkChangedState = 0;  //0:未改变, 2:收到网络变化通知, 3:网络类型变化, 4:网络可用状态变化
    /**
     * Codes returned by updateNetworkState and fed to mLogic.handle. The method can also return -1
     * while a change is pending inside the throttle window.
     */
    private final static int ECODE_NET_UNAVAILABLE = -2;
    private final static int ECODE_NET_TYPE_CHANGED = -10;
    private final static int ECODE_NET_STATE_CHANGED = -20;
    private final static int ECODE_NET_OK = 0;

    /**
     * Builds the logic object and the shared work runnable before any config exists, then builds
     * the default config. Nothing here starts a thread.
     */
    public LVIMSDK() {
        mLogic = new IMLogic();
        mWorkRunnable = new Runnable() {
            @Override
            public void run() {
                // The compare-and-set from 0 to 1 lets only one loop run. A runnable started while
                // a loop runs, or while a stop is still pending in state 2, returns at once.
                if (!mWorkState.compareAndSet(0, 1)) {
                    return;
                }

                // Temporary uploader files are cleared each time a loop starts, before any
                // sampling.
                IMUploaderHelper.removeAllUploaderTempFiles();

                // For the first 3000 ms only network sampling runs, at most once per 300 ms, and
                // mLogic.handle is not called. The logic therefore first sees a network state that
                // has been sampled for a while. A stop request ends this early, so release does not
                // drop the logic under a running loop.
                long ms = System.currentTimeMillis();
                do {
                    updateNetworkState(300);
                } while (1 == mWorkState.get() && Math.abs(System.currentTimeMillis() - ms) <= 3000);

                int net_state;
                // Each pass samples with a 1000 ms throttle, so most passes return a cached code
                // without a full sample. The loop has no sleep of its own, so its pace rests on
                // how long mLogic.handle takes.
                while (1 == mWorkState.get()) {
                    net_state = updateNetworkState(1000);
                    mLogic.handle(net_state);
                }

                // Setting the state back to 0 is what stop polls for, and it lets a later start
                // run a new loop.
                mWorkState.set(0);
            }
        };

        initConfig();
    }

    /**
     * Uses the same base for both the debug and the release endpoints.
     */
    private void setHost(String url) {
        setDebugReleaseHost(url, url);
    }

    /**
     * Builds five debug/release URL pairs by appending fixed paths that begin with a slash, so a
     * base that ends in a slash would produce a double slash. It does nothing after release has
     * nulled the config.
     */
    private void setDebugReleaseHost(String debugUrl, String releaseUrl) {
        if (null == mConfig) {
            return;
        }
        mConfig.mIMQueryConfigURL = releaseUrl + "/api/rest/login";
        mConfig.mIMQueryConfigURL_DEBUG = debugUrl + "/api/rest/login";
        mConfig.mIMQueryUnReadMessageURL = releaseUrl + "/chat/rest/getunreadmsgs";
        mConfig.mIMQueryUnReadMessageURL_DEBUG = debugUrl + "/chat/rest/getunreadmsgs";
        mConfig.mIMQueryUploadTokenURL = releaseUrl + "/api/rest/getuploadtoken";
        mConfig.mIMQueryUploadTokenURL_DEBUG = debugUrl + "/api/rest/getuploadtoken";
        mConfig.mIMQuerySessionListURL = releaseUrl + "/chat/rest/getsessions";
        mConfig.mIMQuerySessionListURL_DEBUG = debugUrl + "/chat/rest/getsessions";
        mConfig.mIMQuerySessionMessageURL = releaseUrl + "/api/rest/message/getHistoryMsgs";
        mConfig.mIMQuerySessionMessageURL_DEBUG = debugUrl + "/api/rest/message/getHistoryMsgs";
    }

    /**
     * Defaults enable the dispatch thread, logging, and chatroom, private and group messaging, and
     * point every endpoint at the built-in debug and release bases. initWithAppId can later
     * override the base.
     */
    private void initConfig () {
        mConfig = new IMConfig();
        mConfig.mIsDispatchThreadEnable = true;
        mConfig.mIsLogVisible = true;
        mConfig.mIsChatroomEnabled = true;
        mConfig.mIsPrivateEnabled = true;
        mConfig.mIsGroupEnabled = true;

        // 设置默认host
        setDebugReleaseHost("https://imapi-qa.im-service.example", "https://imapi.im-service.example");
    }

    /**
     * Double-checked locking over the volatile field. release never clears mInstance, so after
     * release this returns the same object with a null config and logic, and initialize then
     * returns -1 because nothing builds a new config.
     */
    public static LVIMSDK sharedInstance() {
        if (mInstance == null) {
            synchronized (LVIMSDK.class) {
                if (mInstance == null) {
                    mInstance = new LVIMSDK();
                }
            }
        }

        return mInstance;
    }

    /**
     * Posts to the main looper so the toast can be requested from any thread. A null application
     * or an empty message shows nothing.
     */
    private void showToast(final Application application, final String msg) {
        if (application == null) {
            return;
        }

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(application.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the core's flag only when the core also reports a client IP. With no IP it returns
     * 0, which matches sendHttpMessage returning -4 in the same case.
     */
    public static int isHttpMessageEnabled() {
        int enabled = IMCore.isHttpMessageEnabled();
        if (0 == enabled) {
            return 0;
        }

        String ip = IMCore.getClientIP();
        if (TextUtils.isEmpty(ip)) {
            return 0;
        }

        return enabled;
    }

    private int updateNetworkState(long span) {
        // Inside the throttle window no change detection runs. It returns -1 while a change is
        // pending, 0 when the last sample was available and a light query (false) still reports
        // available, and -2 otherwise. Example: span 1000, last sample 400 ms ago, no pending
        // change, both available gives 0.
        if (Math.abs(System.currentTimeMillis() - mUpdateNetworkTime) < span) {
            if (0 != mIsNetworkChangedState) {
                return -1;
            }
            if (mLastNetworkAvailable) {
                IMNetworkHelper.IMNetworkInfo nw = IMNetworkHelper.getCurrentNetworkInfo(false);
                if (null != nw && nw.isAvailable()) {
                    return ECODE_NET_OK;
                }
            }
            return ECODE_NET_UNAVAILABLE;
        }

        // The timestamp is set before sampling so that a reentrant or quick call inside the same
        // span takes the cached path above.
        mUpdateNetworkTime = System.currentTimeMillis();

        boolean updated = false;
        // A change flag reported by the network helper is read and reset here, marking state 2
        // even when type and availability turn out the same.
        if (0 != IMNetworkHelper.getAndResetNetworkChangeState()) {
            updated = true;
            mIsNetworkChangedState = 2;
        }

        // A full query (true). When it returns null, a default record of type 0, not available,
        // with strengths of 10000, stands in so the comparisons below see "no network".
        IMNetworkHelper.IMNetworkInfo nw = IMNetworkHelper.getCurrentNetworkInfo(true);
        if (null == nw) {
            nw = new IMNetworkHelper.IMNetworkInfo();
            nw.type = 0;
            nw.available = false;
            nw.connected = false;
            nw.wifiStrengths = 10000;
            nw.mobileStrengths = 10000;
        }
        // A type change takes priority over an availability change, so only one of states 3 or 4
        // is recorded for one sample.
        if (mLastNetworkType != nw.type) {
            updated = true;
            mIsNetworkChangedState = 3;
        } else if (mLastNetworkAvailable != nw.isAvailable()) {
            updated = true;
            mIsNetworkChangedState = 4;
        }

        // The last values are stored before acting on them, so the next full sample compares
        // against this one.
        mLastNetworkType = nw.type;
        mLastNetworkAvailable = nw.isAvailable();
        mLastWifiStrengths = nw.wifiStrengths;
        mLastMobileStrengths = nw.mobileStrengths;

        // A detected change returns -10 and defers the reconnect. The core is told at once only
        // when the network is now down. Example: going from wifi to mobile returns -10 here, then
        // -1 for calls within the next span, then -20 from the next full sample that sees the same
        // type.
        if (updated) {
            if (!mLastNetworkAvailable) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, false);
            }
            mUpdateNetworkTime = System.currentTimeMillis();
            return ECODE_NET_TYPE_CHANGED;
        }

        // The settle step runs on the first full sample with no new change. It clears the pending
        // state, disconnects the logic and pushes the data to the core with the flag true. That
        // push comes before the disconnect when the network is down and after it when the network
        // is up, and the logic is then notified.
        if (0 != mIsNetworkChangedState) {
            mIsNetworkChangedState = 0;
            if (!mLastNetworkAvailable) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, true);
            }
            mLogic.disconnect(false);
            if (mLastNetworkAvailable) {
                IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, true);
            }
            mLogic.onNetworkStateChanged(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths);
            mUpdateNetworkTime = System.currentTimeMillis();
            return ECODE_NET_STATE_CHANGED;
        }

        // Steady state: every full sample with no change pushes the current data to the core with
        // the flag false.
        IMCore.updateNetData(mLastNetworkType, mLastNetworkAvailable, mLastWifiStrengths, mLastMobileStrengths, false);
        mUpdateNetworkTime = System.currentTimeMillis();

        return ECODE_NET_OK;
    }

    /**
     * 读取本地配置文件中的app_id、app_key和url并初始化
     *
     * @param application Application
     * @param filePath    配置文件的路径
     * @param fileName    配置文件的文件名
     * @return 0成功，-1 application为null，-2 配置文件解析错误
     */
    public int initWithAppId(Application application, String filePath, String fileName) {
        if (application == null) {
            LvImLogs.e(this, "app参数不能为null");
            return -1;
        }

        // Only the im section and a non-empty app_id are required. The key and url may be empty at
        // this point.
        LVConfigInfo lvConfigInfo = LVConfigManager.loadLocalConfig(filePath, fileName);
        if (lvConfigInfo == null || lvConfigInfo.im == null || TextUtils.isEmpty(lvConfigInfo.im.app_id)) {

            LvImLogs.e(this, "解析配置文件错误");
            return -2;
        }

        String url = lvConfigInfo.im.url;
        LvImLogs.d(this, "lvConfigInfo.im.app_id  = " + lvConfigInfo.im.app_id + "  url = " + url);
        // setIMAppIDKey also calls initialize and drops its result, so a return of 0 from this
        // method only means the file was parsed.
        setIMAppIDKey(application, lvConfigInfo.im.app_id, lvConfigInfo.im.app_key);
        if (!TextUtils.isEmpty(url)) {
            // The host override is applied after initialize has already run inside setIMAppIDKey.
            setHost(url);
        }
        return 0;
    }

    /**
     * Should be set before initialize, which fills an empty XAID from the Android ID and builds
     * the IM device id from it.
     */
    public void setAppXAID(String appXAID) {
        mConfig.mAppXAID = appXAID;
    }

    /**
     * initialize fills an empty value from the Android ID.
     */
    public void setAppDeviceID(String deviceID) {
        mConfig.mAppDeviceID = deviceID;
    }

    @Deprecated
    public void setIMAppIDKey (final Application app, final String appID, final String appKEY_RELEASE) {
        // The single key given here is passed as both key arguments. initialize then runs, and its
        // result is discarded.
        IMBaseHelper.getInstance().setIMAppIDKey(appID, appKEY_RELEASE, appKEY_RELEASE);

        initialize(app);
    }

    public void setIMToken (String token, String userID) {
        // The argument order differs from this method's own: the core receives the user id first,
        // then the token.
        IMCore.setIMToken(userID, token);
    }

    public boolean isAppUserLoginSucceed () {
        if (null == mConfig) {
            return false;
        }

        return mConfig.isAppUserLoginSuccessed();
    }

    /**
     * Refused unless debug mode is on. The request runs on a new thread against the fixed debug
     * host, using the current app id and user id. On success the "data" string is handed over, and
     * optString yields an empty string when that key is missing.
     */
    public void requestDebugToken (final RequestDebugTokenListener listener) {
        if (!mConfig.mIsDebugMode) {
            listener.onFailed(new Exception("此方法获取token只可用于调试模式"));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = String.format("https://imapi-qa.im-service.example/api/rest/getIMTestToken?appId=%s&userId=%s", getAppID(), getUserID());
                IMHttpHelper.easyGET(url, null, new IMHttpClient.CMHttpEventListener() {
                    @Override
                    public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                        listener.onFailed(new Exception(response.mErrorMsg));
                    }

                    @Override
                    public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                        try {
                            JSONObject json = new JSONObject(response.getStringContent());
                            String imToken = json.optString("data");
                            listener.onSucceed(imToken);
                        } catch (Exception e) {
                            listener.onFailed(e);
                        }
                    }
                });
            }
        }).start();
    }

    public String getAppID() {
        return IMBaseHelper.getInstance().getAppID();
    }

    /**
     * Returns null after release even though the key is read from the base helper.
     */
    public String getAppKEY() {
        if (null == mConfig) {
            return null;
        }

        return IMBaseHelper.getInstance().getAppKEY();
    }

    public boolean isConnected() {
        if (mLogic != null) {
            return mLogic.isConnected();
        }

        return false;
    }

    public boolean isAuthed() {
        if (mLogic != null) {
            return mLogic.isAuthed();
        }

        return false;
    }

    public boolean isDebugMode() {
        if (mConfig != null) {
            return mConfig.mIsDebugMode;
        }
        return false;
    }

    public void setUnReadMsgNumber(int unReadMsgNumber) {
        mLogic.mUnReadMsgTotal = unReadMsgNumber;
    }

    /**
     * Debug mode also sets log visibility to the same value, and the change is written to the core
     * log.
     */
    public void setDebugEnableState(boolean debug) {
        if (null == mConfig) {
            return;
        }

        mConfig.mIsDebugMode = debug;
        setLogVisibleState(mConfig.mIsDebugMode);

        IMCore.writeLogContent(true, "IM_DEBUG_ENABLE_STATE_CHANGED(" + debug + ")");
    }

    /**
     * Visibility is kept in three places, the config, the core and the static LvImLogs flag, and
     * this method updates all of them together.
     */
    public void setLogVisibleState(boolean visible) {
        if (null == mConfig) {
            return;
        }

        mConfig.mIsLogVisible = visible;
        IMCore.setLogState(visible);
        LvImLogs.willLog = visible;
    }

    public boolean isChatroomEnabled() {
        if (mConfig != null) {
            return mConfig.mIsChatroomEnabled;
        }
        return false;
    }

    /**
     * Besides storing the flag, it logs the change and forces core logging on whatever the
     * visibility setting is. The private and group setters below do the same.
     */
    public void setChatroomEnableState(boolean enable) {
        if (null == mConfig) {
            return;
        }

        mConfig.mIsChatroomEnabled = enable;
        IMCore.writeLogContent(true, "IM_CHATROOM_ENABLE_STATE_CHANGED(" + enable + ")");
        IMCore.setLogState(true);
    }

    public boolean isPrivateEnabled() {
        if (mConfig != null) {
            return mConfig.mIsPrivateEnabled;
        }
        return false;
    }

    public void setPrivateEnableState(boolean enable) {
        if (null == mConfig) {
            return;
        }

        mConfig.mIsPrivateEnabled = enable;
        IMCore.writeLogContent(true, "IM_PRIVATE_ENABLE_STATE_CHANGED(" + enable + ")");
        IMCore.setLogState(true);
    }

    public boolean isGroupEnabled() {
        if (mConfig != null) {
            return mConfig.mIsGroupEnabled;
        }
        return false;
    }

    public void setGroupEnableState(boolean enable) {
        if (null == mConfig) {
            return;
        }

        mConfig.mIsGroupEnabled = enable;
        IMCore.writeLogContent(true, "IM_GROUP_ENABLE_STATE_CHANGED(" + enable + ")");
        IMCore.setLogState(true);
    }

    public Application getApplication() {
        return IMBaseHelper.getInstance().getApplication();
    }

    /**
     * Hands out mConfig.copy() rather than the field, and returns null after release.
     */
    public IMConfig getConfig() {
        if (mConfig != null) {
            return mConfig.copy();
        }

        return null;
    }

    public String getUserID() {
        if (mConfig != null) {
            return mConfig.mAppUserID;
        }
        return null;
    }

    /**
     * Filled by initialize as the app id, an underscore, then the XAID.
     */
    public String getDeviceID() {
        if (mConfig != null) {
            return mConfig.mIMDeviceID;
        }
        return null;
    }

    public String getLogPath() {
        return IMBaseHelper.getInstance().getLogPath();
    }

    public String getCacheDataBasePath() {
        return IMBaseHelper.getInstance().getCacheDataBasePath();
    }

    public String getCacheMediaFileName(boolean isRemote, int mediaType, String id, String extName, String prefix) {
       return IMBaseHelper.getInstance().getCacheMediaFileName(isRemote, mediaType, id, prefix, extName);
    }

    /**
     * Listener setters forward to static IMBridger setters and check neither mConfig nor mLogic,
     * so they can be called before initialize.
     */
    public void setEventListener (IMBridger.IMModuleEventListener onIMModuleEventCallback) {
        IMBridger.setEventListener(onIMModuleEventCallback);
    }

    public void  setGlobalReceiveMessageListener (IMBridger.IMReceiveMessageListener onIMReceiveMessageCallback) {
        IMBridger.setGlobalReceiveMessageListener(onIMReceiveMessageCallback);
    }

    public void  setChatroomReceiveMessageListener (IMBridger.IMReceiveMessageListener onIMReceiveMessageCallback) {
        IMBridger.setChatroomReceiveMessageListener(onIMReceiveMessageCallback);
    }

    public void  setUploadLogFilterListener (IMBridger.IMUploadLogFilterListener onIMUploadLogFilterCallback) {
        IMBridger.setUploadLogFilterListener(onIMUploadLogFilterCallback);
    }

    public void  setReportListener (IMBridger.IMReportListener onIMReportCallback) {
        IMBridger.setReportListener(onIMReportCallback);
    }

    /**
     * Returns 0 on success. It returns -1 after release, which drops the config, -4 if another
     * initialize already holds the state or no app id is set, -5 if no key is found, -10 if the
     * core fails and -20 if the logic fails. Every failure after the state guard resets the state
     * to 0 so initialize can be retried.
     */
    public int initialize (final Application app) {
        if (null == mConfig) {
            return -1;
        }

        // The device ids are filled before the state guard, so even a call that returns -4 because
        // another initialize holds the state still sets them.
        if (TextUtils.isEmpty(mConfig.mAppDeviceID)) {
            mConfig.mAppDeviceID = SystemUtil.getAndroidIDstring(app);
        }
        if (TextUtils.isEmpty(mConfig.mAppXAID)) {
            mConfig.mAppXAID = SystemUtil.getAndroidIDstring(app);
        }

        // Only one caller can move the state from 0 to 1. A concurrent or repeated call returns
        // -4, as does a call after a successful initialize, because the state then stays at 2.
        if (!mInitializeState.compareAndSet(0, 1)) {
            return -4;
        }

        IMBaseHelper.getInstance().setApplication(app);

        final String app_id = IMBaseHelper.getInstance().getAppID();
        if (TextUtils.isEmpty(app_id)) {
            mInitializeState.set(0);
            return -4;
        }

        // The key is chosen by setAppKey according to the current debug mode, so debug mode must
        // be set before initialize for it to take effect.
        final String app_key = IMBaseHelper.getInstance().setAppKey(mConfig.mIsDebugMode);
        if (TextUtils.isEmpty(app_key)) {
            mInitializeState.set(0);
            return -5;
        }

        // Holds the same monitor as start, stop, login and logout while the device id is written.
        synchronized (this) {
            mConfig.mIMDeviceID = app_id + "_" + mConfig.mAppXAID;
        }

        IMHttpHelper.setApplication(app);

        IMCore.setCachePath(IMBaseHelper.getInstance().getCachePath());

        LvImLogs.d(this,"initialize cache path = " + IMBaseHelper.getInstance().getCachePath());
        IMCore.setLogState(mConfig.mIsLogVisible);

        // The core must succeed before network registration and before the device and app data are
        // pushed to it.
        if (0 != IMCore.initialize (app, (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            mInitializeState.set(0);
            return -10;
        }

        IMNetworkHelper.regist(IMBaseHelper.getInstance().getApplication());

        IMCore.updateDevData(IMBaseHelper.getInstance().getDeviceType(), mConfig.mIMDeviceID);
        IMCore.updateAppData(app_id, app_key, IMBaseHelper.getInstance().getAppVersionCode() + "");

        if (0 != mLogic.initialize(mConfig)) {
            mInitializeState.set(0);
            return -20;
        }

        // The state becomes 2 before start, and start's result is ignored, so 0 is returned even
        // when start returns -3 because a worker thread already exists.
        mInitializeState.set(2);

        start();

        return 0;
    }

    /**
     * Unregisters the network helper, waits up to 1000 ms for the loop to stop, then drops the
     * logic and config. With the config gone, guarded methods return their "no config" code, and
     * nothing in this class rebuilds it.
     */
    public void release () {
        IMNetworkHelper.unregist(IMBaseHelper.getInstance().getApplication());

        stop(1 * 1000);

        mLogic = null;
        mConfig = null;
        mInitializeState.set(0);
    }

    /**
     * One runnable is shared by every thread that start creates. The compare-and-set at its top
     * keeps two loops from running at once.
     */
    public final Runnable mWorkRunnable;

    /**
     * Returns -1 without a config, -2 without a logic and -3 when a worker thread already exists.
     * The thread is created under the lock, and the dispatcher is started outside it only when the
     * config enables it.
     */
    public int start () {
        synchronized (this) {
            if (mConfig == null) {
                return -1;
            }

            if (mLogic == null) {
                return -2;
            }

            if (mWorkThread != null) {
                return -3;
            }

            mWorkThread = new Thread(mWorkRunnable);
            mWorkThread.setName("IM_WORK_THREAD");
            mWorkThread.start();
        }

        if (mConfig.mIsDispatchThreadEnable) {
            IMMessageDispatcher.getInstance().start();
        }

        return 0;
    }

    public int stop (int waitMs) {
        synchronized (this) {
            if (mWorkThread == null) {
                return 0;
            }
            // compareAndSet(0, 0) only tests for 0. A loop that never started or has already ended
            // makes stop return 0 here.
            if (mWorkState.compareAndSet(0, 0)) {
                return 0;
            }
            // Fails when the state is already 2, meaning another stop is waiting, and this call
            // then returns 0 without waiting.
            if (!mWorkState.compareAndSet(1, 2)) {
                return 0;
            }
        }

        // Polls every 100 ms until the loop sets the state to 0 or waitMs has passed. With waitMs
        // of 1000 that is about ten polls.
        if (mWorkThread != null) {
            long ms = System.currentTimeMillis();
            do {
                if (Math.abs(System.currentTimeMillis() - ms) > waitMs) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } while (mWorkState.get() != 0);
        }

        // The dispatcher is stopped with the same wait whether or not the loop has ended.
        IMMessageDispatcher.getInstance().stop(waitMs);
        // 注：在执行IMMessageDispatcher的stop之后再判断工作线程是否已退出
        if (mWorkState.get() != 0) {
            return -1;
        }
        // The thread reference is cleared only when the loop has ended, which lets a later start
        // create a new thread.
        mWorkThread = null;

        return 0;
    }

    public int login (String appUserId) {
        // An empty country makes the full login fall back to the default locale's country.
        return login(appUserId, "");
    }

    public int uploadPushToken(String pushToken, final IMBridger.IMUploadPushTokenListener listener) {
        // A user id must be set by login first, otherwise the method returns -1 and reports
        // nothing.
        LvImLogs.d(TAG, "uploadPushToken =  " + pushToken);
        String userID = getUserID();
        if (TextUtils.isEmpty(userID)) {
            return -1;
        }

        // The token is stored before the report is sent, so logout reports it again even if this
        // upload fails.
        mPushToken = pushToken;
        IMBaseHelper.reportPushAction(userID, ACTION_PUSH_LOGIN, pushToken , new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {

                if (response != null) {
                    String content = response.getStringContent();
                    LvImLogs.e(TAG, "error msg = " + content);
                    listener.onIMUploadPushTokenCallback(response.mErrorCode, content);
                } else {
                    LvImLogs.e(TAG, "reportPushAction onCMHttpEventFailed ");
                    // Failures with no response reach the listener as -1001, and successes with no
                    // response as -1002.
                    listener.onIMUploadPushTokenCallback(-1001, "net fail response is null");
                }

            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                if (response!= null) {
                    String content = response.getStringContent();
                    LvImLogs.d(TAG, "onCMHttpEventSuccessed content = " + content);

                    // A body that is not JSON, or that lacks the keys, gives the listener -1 and
                    // an empty message.
                    int code = -1;
                    String msg = "";
                    try {
                        JSONObject json = new JSONObject(content);
                        code = json.optInt("code", -1);
                        msg = json.optString("msg", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onIMUploadPushTokenCallback(code, msg);

                } else {
                    LvImLogs.e(TAG, "reportPushAction onCMHttpEventSucceed response == null ");
                    listener.onIMUploadPushTokenCallback(-1002, "net succeed response is null");
                }
            }
        });
        return 0;
    }

    /**
     * Returns -1 for an empty id, -3 when neither the argument nor the locale gives a country, -4
     * without a config, -5 without a logic and -6 when already logged in.
     */
    public int login (String appUserId, String appUserCountry) {
        if (TextUtils.isEmpty(appUserId)) {
            return -1;
        }

        if (TextUtils.isEmpty(appUserCountry)) {
            appUserCountry = Locale.getDefault().getCountry();
        }

        if (TextUtils.isEmpty(appUserCountry)) {
            return -3;
        }

        if (mConfig == null) {
            return -4;
        }

        if (mLogic == null) {
            return -5;
        }

        synchronized (this) {
            // The flag and the user id are set under the lock before the logic runs. A failing
            // logic login leaves the flag set.
            if (!mIsInvokedLogin.compareAndSet(false, true)) {
                return -6;
            }

            mConfig.mAppUserID = appUserId;
            mConfig.mAppUserCountry = appUserCountry;
        }

        // The dispatcher learns of the user before the logic login starts.
        IMMessageDispatcher.getInstance().onUserLogin(appUserId);
        int ret = mLogic.onUserLogin(appUserId, false, appUserCountry);
        if (ret != 0) {
            // Nonzero logic codes are multiplied by ten, for example -2 becomes -20.
            ret *= 10;
        }

        return ret;
    }

    public int logout (long waitMs) {
        synchronized (this) {
            // The flag is cleared first, so a second logout, or a logout without a login, returns
            // 0 and does nothing else.
            if (!mIsInvokedLogin.compareAndSet(true, false)) {
                return 0;
            }
        }

        if (mLogic == null) {
            return 0;
        }
        String userID = getUserID();
        // Reached after the flag was already cleared, so this -1 leaves the user logged out of the
        // flag but not of the logic.
        if (TextUtils.isEmpty(userID)) {
            return -1;
        }

        // A push logout is reported only when a token was uploaded in this session, and its result
        // is only logged.
        if (null != mPushToken) {
            IMBaseHelper.reportPushAction(userID, ACTION_PUSH_LOGOUT, mPushToken, new IMHttpClient.CMHttpEventListener() {
                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {

                    if (response != null) {
                        LvImLogs.e(TAG, "error msg = " + response.getStringContent());
                    } else {
                        LvImLogs.e(TAG, "reportPushAction onCMHttpEventFailed ");
                    }
                }

                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    if (response != null) {
                        LvImLogs.d(TAG, "onCMHttpEventSuccessed mResponseCode = " + response.mResponseCode + " content = " + response.getStringContent());

                    } else {
                        LvImLogs.e(TAG, "reportPushAction onCMHttpEventSucceed response == null ");
                    }
                }
            });
        }

        IMMessageDispatcher.getInstance().onUserLogout();

        // Nonzero logic codes are multiplied by ten, as in login. The user id is cleared
        // afterwards, whatever the result.
        int ret = mLogic.onUserLogout (waitMs);
        if (ret != 0) {
            ret *= 10;
        }

        synchronized (this) {
            if (mConfig != null) {
                mConfig.mAppUserID = null;
            }
        }

        return ret;
    }

    public int logout () {
        return logout (1000);
    }

    /**
     * Precondition chain shared by most message calls: -2 for a missing or invalid config, -3
     * without a logic, -4 before start, -5 when the loop is not in state 1 (stopped or stopping).
     */
    public int sendMessage (IMMsg msg, Object userData, IMBridger.IMSendMessageListener onSendMessageCallback) {
        if (msg == null) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        // The sender is always overwritten with the logged-in user's id, whatever the caller set.
        msg.fromID = this.getUserID();

        int ecode = mLogic.sendMessage(msg, userData, onSendMessageCallback);
        if (ecode != 0) {
            IMCore.writeLogContent(true, "IM_SEND_CHATROOM_MESSAGE_INVOKE_FAILED("
                    + msg.cmdType + "," + msg.subType + "," + msg.getMsgType() + ") FROM("
                    + msg.fromID + ") TO(" + msg.toID + ") ECODE(" + ecode + ")");
            return ecode;
        }

        return 0;
    }

    /**
     * Same -2 to -5 chain as sendMessage, with -1 for a null or empty room id. Failures are logged
     * with the user and room ids and returned unchanged.
     */
    public int createChatRoom (String roomID, Object userData, IMBridger.IMSendMessageListener onSendMessageCallback) {
        if (roomID == null || roomID.isEmpty()) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        int ecode = mLogic.createChatroom(roomID, userData, onSendMessageCallback);
        if (ecode != 0) {
            IMCore.writeLogContent(true, "IM_CREATE_CHATROOM_INVOKE_FAILED("
                    + ecode + ") UID(" + this.getUserID() + ") RID(" + roomID + ")");
            return ecode;
        }

        return 0;
    }

    /**
     * Same checks and failure logging as createChatRoom, for joining.
     */
    public int joinChatRoom (String roomID, Object userData, IMBridger.IMSendMessageListener onSendMessageCallback) {
        if (roomID == null || roomID.isEmpty()) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        int ecode = mLogic.joinChatroom(roomID, userData, onSendMessageCallback);
        if (ecode != 0) {
            IMCore.writeLogContent(true, "IM_JOIN_CHATROOM_INVOKE_FAILED("
                    + ecode + ") UID(" + this.getUserID() + ") RID(" + roomID + ")");
            return ecode;
        }

        return 0;
    }

    /**
     * Same checks and failure logging as createChatRoom, for leaving.
     */
    public int leaveChatRoom (String roomID, Object userData, IMBridger.IMSendMessageListener onSendMessageCallback) {
        if (roomID == null || roomID.isEmpty()) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        int ecode = mLogic.leaveChatroom(roomID, userData, onSendMessageCallback);
        if (ecode != 0) {
            IMCore.writeLogContent(true, "IM_LEAVE_CHATROOM_INVOKE_FAILED("
                    + ecode + ") UID(" + this.getUserID() + ") RID(" + roomID + ")");
            return ecode;
        }

        return 0;
    }

    public IMRoomState getCurrentRoomState () {
        if (mLogic == null) {
            return null;
        }

        return mLogic.getCurrentRoomState();
    }

    /**
     * Adds -6 when no user is logged in and -7 when the core is not authed. A nonzero code from
     * the helper is shifted by -10000, so -3 becomes -10003. The result is delivered later through
     * the listener.
     */
    public int queryRemoteSessionList (final int startTime, final int count, final IMBridger.IMQueryRemoteSessionListListener listener) {
        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        if (TextUtils.isEmpty(this.getUserID())) {
            return -6;
        }

        if (!IMCore.isAuthed()) {
            return -7;
        }

        int ecode = IMBaseHelper.getInstance().querySessionList(startTime, count, new IMBridger.IMQuerySessionListListener() {
            @Override
            public void onIMQuerySessionListCallback(int ecode, int httpCode, int bodyCode, JSONObject json) {
                // Any transport, HTTP or body-code failure is passed on with a null list. Missing
                // json, "data" or "msgs" yield -4001, -4002 or -4003.
                if (ecode != 0 || HttpURLConnection.HTTP_OK != httpCode || 200 != bodyCode) {
                    listener.onIMQueryRemoteSessionListCallback(ecode, httpCode, bodyCode, null);
                    return;
                }

                if (null == json) {
                    listener.onIMQueryRemoteSessionListCallback(-4001, httpCode, bodyCode, null);
                    return;
                }

                JSONObject jdata = json.optJSONObject("data");
                if (null == jdata) {
                    listener.onIMQueryRemoteSessionListCallback(-4002, httpCode, bodyCode, null);
                    return;
                }

                JSONArray jmsgs = jdata.optJSONArray("msgs");
                if (null == jmsgs) {
                    listener.onIMQueryRemoteSessionListCallback(-4003, httpCode, bodyCode, null);
                    return;
                }

                ArrayList<IMMsg> retArray = new ArrayList<IMMsg>();

                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array or empty.
                for (int i = 0; i < jmsgs.length(); ++i) {
                    JSONObject jmsg = jmsgs.optJSONObject(i);
                    if (null == jmsg) {
                        continue;
                    }

                    IMMsg msg = IMMsg.fromJsonObject(jmsg);
                    retArray.add(msg);
                }

                listener.onIMQueryRemoteSessionListCallback(ecode, httpCode, bodyCode, retArray);
            }
        });

        if (ecode != 0) {
            ecode -= 10000;
        }

        return ecode;
    }
    
    /**
     * Same checks and -10000 shift as queryRemoteSessionList, with -1 for an empty session id. The
     * query always uses the private type and DEFAULT_DAYS, and the list is read from "msgJsons".
     */
    public int queryRemoteSessionMessage(final String sessionId, final long msgTime, final int size, final IMBridger.IMQueryRemoteSessionMessageListener listener) {
        if (TextUtils.isEmpty(sessionId)) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        if (TextUtils.isEmpty(this.getUserID())) {
            return -6;
        }

        if (!IMCore.isAuthed()) {
            return -7;
        }

        final int ecode = IMBaseHelper.getInstance().querySessionMessage(sessionId, msgTime, size, TYPE_PRIVATE, DEFAULT_DAYS, new IMBridger.IMQuerySessionMessageListener() {

            @Override
            public void onIMQuerySessionMessageCallback(int ecode, int httpCode, int bodyCode, JSONObject json) {
                LvImLogs.d(TAG, "eocde = " + ecode);
                if (ecode != 0 || HttpURLConnection.HTTP_OK != httpCode || 200 != bodyCode) {
                    listener.onIMQueryRemoteSessionListCallback(ecode, httpCode, bodyCode, null);
                    return;
                }

                if (null == json) {
                    listener.onIMQueryRemoteSessionListCallback(-4001, httpCode, bodyCode, null);
                    return;
                }
                LvImLogs.d(TAG, "json = " + json);

                JSONObject jdata = json.optJSONObject("data");
                if (null == jdata) {
                    listener.onIMQueryRemoteSessionListCallback(-4002, httpCode, bodyCode, null);
                    return;
                }

                JSONArray jmsgs = jdata.optJSONArray("msgJsons");
                if (null == jmsgs) {
                    listener.onIMQueryRemoteSessionListCallback(-4003, httpCode, bodyCode, null);
                    return;
                }

                ArrayList<IMMsg> retArray = new ArrayList<IMMsg>();

                for (int i = 0; i < jmsgs.length(); ++i) {
                    JSONObject jmsg = jmsgs.optJSONObject(i);
                    if (null == jmsg) {
                        continue;
                    }

                    IMMsg msg = IMMsg.fromJsonObject(jmsg);
                    retArray.add(msg);
                }

                listener.onIMQueryRemoteSessionListCallback(ecode, httpCode, bodyCode, retArray);

            }
        });

        int result = ecode;
        if (ecode != 0) {
            result = ecode - 10000;
        }

        return result;
    }

    /**
     * Uses the -1 to -6 chain, where -6 means no logged-in user. Negative database codes are
     * shifted by -1000000, so -2 becomes -1000002, and non-negative results pass through.
     */
    public int deleteLocalPrivateHistoryMessage(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -6;
        }

        int ecode = IMDB.deleteLocalHistoryMessage(IMDB.IMDB_TYPE_PRIVATE, currentUser, sessionId);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    /**
     * Same as the private delete, but on the group table.
     */
    public int deleteLocalGroupHistoryMessage(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -2;
        }

        if (mLogic == null) {
            return -3;
        }

        if (mWorkThread == null) {
            return -4;
        }

        if (1 != mWorkState.get()) {
            return -5;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -6;
        }

        int ecode = IMDB.deleteLocalHistoryMessage(IMDB.IMDB_TYPE_GROUP, currentUser, groupId);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    /**
     * Fills the caller's list. The codes shift by one from the delete calls: -2 is a null list, -3
     * to -6 are the usual chain and -7 means no user. Negative database codes are shifted by
     * -1000000.
     */
    public int queryLocalPrivateHistoryMessage(String sessionId, long msgTime, int size, boolean include_msgtime, List<IMMsg> historyMessage) {
        if (TextUtils.isEmpty(sessionId)) {
            return -1;
        }

        if (historyMessage == null) {
            return -2;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        int ecode = IMDB.queryLocalHistoryMessage(IMDB.IMDB_TYPE_PRIVATE, currentUser, sessionId, msgTime, size, include_msgtime, historyMessage);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    /**
     * Same as the private query, but on the group table.
     */
    public int queryLocalGroupHistoryMessage(String groupId, long msgTime, int size, boolean include_msgtime, List<IMMsg> historyMessage) {
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }

        if (historyMessage == null) {
            return -2;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        int ecode = IMDB.queryLocalHistoryMessage(IMDB.IMDB_TYPE_GROUP, currentUser, groupId, msgTime, size, include_msgtime, historyMessage);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    /**
     * Reads only the private table into the caller's list. There is no -1 code, and negative
     * database codes are shifted by -1000000.
     */
    public int querySessionList (List<LVIMSession> sessionList) {
        if (sessionList == null) {
            return -2;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        int ecode = IMDB.querySessionList(IMDB.IMDB_TYPE_PRIVATE, currentUser, sessionList);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    public int clearPrivateSessionUnreadMsg (String sessionID) {
        // Only null is rejected, so an empty session id reaches the database.
        if (sessionID == null) {
            return -2;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        int ecode = IMDB.clearSessionUnreadMsg(IMDB.IMDB_TYPE_PRIVATE, currentUser, sessionID);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    public int clearPrivateAllUnreadMsg() {
        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        // The database call gets only the table type, not the user, yet a logged-in user is still
        // required above.
        int ecode = IMDB.clearAllUnreadMsg(IMDB.IMDB_TYPE_PRIVATE);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    public int updatePrivateMsgAsReadByStime(String sessionID, long serverTime) {
        if (sessionID == null) {
            return -2;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        // Marks private messages read by server time. Negative database codes are shifted by
        // -1000000 like the other writes.
        int ecode = IMDB.updateMsgAsReadByStime(IMDB.IMDB_TYPE_PRIVATE, currentUser, sessionID, serverTime);
        if (ecode < 0) {
            ecode = ecode - 1000000;
        }

        return ecode;
    }

    public int queryUnReadMessageNum() {
        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        String currentUser = this.getUserID();
        if (TextUtils.isEmpty(currentUser)) {
            return -7;
        }

        // The database result is returned unshifted, so its negative codes are not offset from
        // this method's own -3 to -7.
        return IMDB.queryUnReadMessageNum(IMDB.IMDB_TYPE_PRIVATE, currentUser);
    }

    /**
     * A count of zero or less is refused with -1. The database result is returned unshifted.
     */
    public int setPrivateDBStorageMax (int count) {
        if (count <= 0) {
            return -1;
        }

        if (mConfig == null || mConfig.invalid()) {
            return -3;
        }

        if (mLogic == null) {
            return -4;
        }

        if (mWorkThread == null) {
            return -5;
        }

        if (1 != mWorkState.get()) {
            return -6;
        }

        return IMDB.setDBStorageMax(IMDB.IMDB_TYPE_PRIVATE, count);
    }

    public int sendHttpMessage (
            String url,
            String method,
            Map<String, String> param,
            Map<String, String> user_header,
            int timeout,
            int mode,
            Object userData,
            IMBridger.IMSendMessageListener onSendMessageCallback) {
        // Uses its own codes: -1 without a logic, -2 before start, -3 when the loop is not running
        // and -4 without a client IP. The config is not checked.
        if (mLogic == null) {
            return -1;
        }

        if (mWorkThread == null) {
            return -2;
        }

        if (1 != mWorkState.get()) {
            return -3;
        }

        String ip = IMCore.getClientIP();
        if (TextUtils.isEmpty(ip)) {
            return -4;
        }

        URL parsedUrl = null;

        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure to parse the URL, not only a malformed one, gives -10.
        if (parsedUrl == null) {
            return -10;
        }

        String path = parsedUrl.getPath();
        // An empty path, as in a URL with only a host, is sent as "/".
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }

        JSONObject jparam = new JSONObject();

        // 解析URL参数
        String urlquery = parsedUrl.getQuery();
        // Each "&" part is split at its first "=" and the value is URL-decoded as UTF-8. Example:
        // "a=1&b=&c" gives a:"1", b:"", c:"", while "a&&b" has an empty part and returns -12. A
        // repeated key keeps its last value.
        if (urlquery != null && urlquery.length() > 0) {
            String[] params = urlquery.split("&");
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; ++i) {
                    String[] param_pair = params[i].split("=", 2);
                    if (param_pair == null || param_pair.length <= 0) {
                        return -11;
                    }

                    if (param_pair[0] == null || param_pair[0].length() <= 0) {
                        return -12;
                    }

                    try {
                        if (1 == param_pair.length) {
                            jparam.put(param_pair[0], "");
                        } else if (TextUtils.isEmpty(param_pair[1])) {
                            jparam.put(param_pair[0], "");
                        } else {
                            String content = URLDecoder.decode(param_pair[1], "UTF-8");
                            jparam.put(param_pair[0], content);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return -13;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -14;
                    }
                }
            }
        }

        // 追加参数
        if (param != null && param.size() > 0) {
            // Explicit params are added after the query string, so a key present in both takes the
            // value from the map. In org.json, a null value removes the key.
            Iterator iter = param.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();

                try {
                    jparam.put((String)entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -20;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -21;
                }
            }
        }

        JSONObject jheader = new JSONObject();

        // 追加头部
        if (user_header != null && user_header.size() > 0) {
            Iterator iter = user_header.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();

                try {
                    jheader.put((String)entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -30;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -31;
                }
            }
        }

        // Clientip is written after the user headers, so it replaces a user header with exactly
        // that name. The empty-ip branch cannot be taken, because -4 was returned earlier.
        try {
            if (TextUtils.isEmpty(ip)) {
                jheader.put("Clientip", "");
            } else {
                jheader.put("Clientip", ip);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.getStackTrace();
        }

        // params and header are stored as JSON strings inside the body, not as nested objects, so
        // the body is encoded twice, as in {"params":"{\"a\":\"1\"}",...}.
        JSONObject ibody = new JSONObject();

        try {
            ibody.put("params", jparam.toString());
            ibody.put("header", jheader.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return -40;
        } catch (Exception e) {
            e.printStackTrace();
            return -41;
        }

        // Only the path is passed on, not the scheme, host or port of the URL. The logic's code is
        // returned unchanged.
        return mLogic.sendHttpMessage(path, method, ibody.toString(), timeout, mode, userData, onSendMessageCallback);
    }
}
