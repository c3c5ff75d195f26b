/*
 * Keeps one shared helper that an IM SDK uses for app identity, cache directories and its HTTP
 * queries to the IM server. Identity values (app id and key, package, version, signing-certificate
 * SHA-1) are read lazily from the weakly held Application and cached in fields, so setApplication
 * must run before any of them can resolve. getHttpCommonParams turns those values into a freshly
 * signed parameter map that every server query starts from. Each query posts through IMHttpHelper
 * and answers in a callback that feeds defaultIMRequestStatListener and an IMReportMessageState.
 * The pending flags, failure counters and timestamps are shared state, changed under
 * synchronized(this), and they throttle repeated config and monitor queries with a growing
 * back-off. The rest is static file, digest and date utilities, plus zipping and uploading the
 * user log.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploadTokenModel;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LvImLogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMBaseHelper {
    public static final String TAG = "IMBaseHelper";
    public static volatile IMBaseHelper _instance;
    /**
     * Double-checked locking: the volatile field lets a thread that reads it outside the lock see
     * a fully built instance, and the second null test inside the lock stops two racing threads
     * from both creating one. The constructor is public, so any other instance made directly has
     * its own, separate throttle state.
     */
    public static IMBaseHelper getInstance() {
        if(null==_instance) {
            synchronized(IMBaseHelper.class) {
                if(null==IMBaseHelper._instance) {
                    IMBaseHelper._instance = new IMBaseHelper();
                }
            }
        }
        return _instance;
    }
    ////////////////////////////////////////////////////////////////////////////

    public WeakReference<Application>              mApp;
    /**
     * Filled either by setIMAppIDKey or from manifest meta-data in getAppID. Once non-null,
     * neither path replaces it.
     */
    public String                                  mMetaAppID;
    public String                                  mMetaAppKEY;
    /**
     * Only consulted by setAppKey, which copies it over mMetaAppKEY when debug mode is requested
     * and a key is already cached.
     */
    public String                                  mMetaAppDebugKEY;
    public String                                  mAppPackageName;
    public String                                  mAppVersionName;
    public String                                  mOSVersion;

    /**
     * 0 doubles as "not read yet", so getAppVersionCode keeps querying PackageManager for as long
     * as the cached value stays at 0.
     */
    public long                                    mAppVersionCode;
    public String                                  mAppSignSHA1;
    /**
     * Written by every getDiskBasePath call, including with null, and read back by getCachePath as
     * a shortcut.
     */
    public String                                  mCachePath;

    /**
     * Incremented once per generated media file name. Two names built in the same millisecond with
     * the same random part therefore still differ within this process.
     */
    public AtomicInteger                           mMediaFileIndex         = new AtomicInteger(0);
    public Map<String, String>                     mHttpConnomParams       = null;
    /**
     * Failures since the last successful config query. It lengthens the wait queryIMConfig
     * enforces and goes back to 0 on success or in resetQueryState.
     */
    public int                                     mQueryIMConfigFailedCount = 0;
    public boolean                                 mQueryIMConfigPending = false;
    public long                                    mQueryIMConfigTime = 0;
    /**
     * Base step of the config back-off in milliseconds. The wait is (failures + 1) × 5000, capped
     * at 36 × 5000 = 180000. With 3 failures a new query must wait 20000 ms after the previous one
     * started.
     */
    public final long                              mQueryIMConfigInterval = 5000;
    public boolean                                 mQueryIMUnReadMessagePending = false;
    public int                                     mQueryIMMessageMonitorFailedCount = 0;
    public boolean                                 mQueryIMMessageMonitorPending = false;
    public long                                    mQueryIMMessageMonitorTime = 0;
    /**
     * Base wait for monitor queries. Each failure adds 5000 ms on top of it, and the total is
     * capped at 12 × 15000 = 180000 ms. With 4 failures the wait is 15000 + 20000 = 35000 ms.
     */
    public final long                              mQueryIMMessageMonitorInterval = 15000;
    /**
     * True while a user-log upload is running, from uploadUserLog until a result is known.
     * Together with mUploadUserLogTime it allows one upload at a time and at most one start per
     * minute.
     */
    public boolean                                 mUploadingUserLogState;
    public long                                    mUploadUserLogTime;
    public IMBaseHelper() {
        super();
    }
    /**
     * The listener only receives events through defaultIMRequestStatListener. Passing null stops
     * forwarding without touching requests already in flight.
     */
    public void setIMRequestStatListener(IMRequestStatListener listener) {
        mIMRequestStatListener = listener;
    }

    public void setApplication(Application app) {
        mApp = new WeakReference<Application >(app);
    }
    /**
     * Both timestamps are set to now, not 0, so the next config query waits at least 5000 ms and
     * the next monitor query 15000 ms, and a call right away returns -11. Clearing the pending
     * flags lets new queries start even while an older callback is outstanding; that callback will
     * still update the counters when it arrives.
     */
    public void resetQueryState() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            mQueryIMConfigFailedCount = 0;
            mQueryIMConfigTime = now;
            mQueryIMConfigPending = false;
            mQueryIMUnReadMessagePending = false;
            mQueryIMMessageMonitorFailedCount = 0;
            mQueryIMMessageMonitorTime = now;
            mQueryIMMessageMonitorPending = false;
        }
    }

    public Application getApplication() {
        if(null==mApp) {
            return null;
        }
        return mApp.get();
    }
    /**
     * The manifest is read only while nothing is cached, and only a non-null result is stored. If
     * the key is absent, every call goes back to PackageManager and returns null.
     */
    public String getAppID() {
        if(null==mMetaAppID) {
            Application _app = getApplication();
            if(null==_app) {
                return null;
            }
            String appid = null;
            PackageManager pm = _app.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(_app.getPackageName(), PackageManager.GET_META_DATA);
                if(null != info.metaData) {
                    appid = info.metaData.getString("com.lmim.config.APPID");
                }
            } catch (PackageManager.NameNotFoundException nfe) {
                nfe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // The value is read outside the lock, so the check is repeated inside it; an id stored
            // meanwhile by another thread or by setIMAppIDKey is kept rather than overwritten.
            if(null!=appid && null==mMetaAppID) {
                synchronized (this) {
                    if (null == mMetaAppID) {
                        mMetaAppID = appid;
                    }
                }
            }
        }
        return mMetaAppID;
    }
    /**
     * Each value is stored only if its field is still null and the argument is non-null, so the
     * first non-null value wins and later calls cannot change it. For example, a second call with
     * a different appid leaves the first one in place.
     */
    public void setIMAppIDKey(String appid, String key, String keyDebug) {
        if(null==mMetaAppID && null!=appid) {
            mMetaAppID = appid;
        }
        if(null==mMetaAppKEY && null!=key) {
            mMetaAppKEY = key;
        }
        if(null==mMetaAppDebugKEY && null!=keyDebug) {
            mMetaAppDebugKEY = keyDebug;
        }
    }
    /**
     * Returns the chosen key rather than nothing. With a key already cached and isDebugMode true,
     * the cached key is replaced by mMetaAppDebugKEY, which returns null if that field was never
     * set; in that case the next call falls through to the manifest. Without a cached key, the
     * debug or release meta-data entry is read, and an empty or missing value is neither cached
     * nor returned.
     */
    public String setAppKey(boolean isDebugMode) {
        if (null != mMetaAppKEY) {
            if (isDebugMode) {
                mMetaAppKEY = mMetaAppDebugKEY;
            }
            return mMetaAppKEY;
        }
        Application _app = this.getApplication();
        if(null==_app) {
            return null;
        }
        String key = null;
        PackageManager pm = _app.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(_app.getPackageName(), PackageManager.GET_META_DATA);
            if(null != info.metaData) {
                if(isDebugMode) {
                    key = info.metaData.getString("com.lmim.config.APPKEY_DEBUG");
                } else {
                    key = info.metaData.getString("com.lmim.config.APPKEY_RELEASE");
                }
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if(TextUtils.isEmpty(key)) {
            return null;
        }
        synchronized (this) {
            mMetaAppKEY = key;
        }
        return key;
    }
    public String getAppKEY() {
        return mMetaAppKEY;
    }

    /**
     * Builds a new map on each call so callers can add their own fields without affecting others.
     * Every value goes through string concatenation, so a missing id, key, user or token is sent
     * as the text "null", while countryCode defaults to an empty string. Because the timestamp
     * (milliseconds) and nonce (a random UUID) change on each call, the sign differs on each call
     * too.
     */
    public Map<String, String> getHttpCommonParams() {
        Map<String, String> params = new HashMap<String, String>();

        String appUid = null;
        String appId = this.getAppID() + "";
        String appKey = this.getAppKEY() + "";
        String appPkg = this.getAppPackage() + "";
        String appVer = this.getAppVersionCode() + "";
        String appSign = this.getAppSignSHA1() + "";
        String cmimToken = null;

        String devType = this.getDeviceType() + "";
        String countryCode = "";

        // Without an SDK config, appUid and cmimToken stay null and are sent as "null", and the
        // token lookup is skipped.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null != config) {
            appUid = config.mAppUserID;
            countryCode = config.mAppUserCountry;
            cmimToken = IMCore.getIMToken(appUid);
        }

        params.put("appUid", appUid + "");
        params.put("appId", appId + "");
        params.put("appPkg", appPkg + "");
        params.put("appVer", appVer + "");
        params.put("appSign", appSign + "");
        params.put("cmimToken", cmimToken + "");

        params.put("devType", devType + "");
        params.put("osVersion", this.getSystemVersion() + "");
        params.put("countryCode", countryCode + "");
        long now = System.currentTimeMillis();
        params.put("timestamp", now + "");

        String nonce = UUID.randomUUID().toString();
        params.put("nonce", nonce + "");

        //计算sign
        String signSrc = appId + "|" + appKey + "|" + now + "|" + nonce;
        // The source is appId|appKey|timestamp|nonce. getSHA1(String) already returns 40
        // upper-case hex digits, and the source is never empty, so sign is null only if SHA-1
        // hashing itself fails; then "null" is sent.
        String sign = IMBaseHelper.getSHA1(signSrc);
        if(sign != null) {
            sign = sign.toUpperCase();
        }
        params.put("sign", sign + "");

        return params;
    }

    /**
     * 0 covers both "no information" and "network not available". Every query method treats 0 as
     * offline and refuses to start.
     */
    public int getNetworkType() {
        IMNetworkHelper.IMNetworkInfo info = IMNetworkHelper.getCurrentNetworkInfo(false);
        if(null == info) {
            return 0;
        }
        if(false == info.isAvailable()) {
            return 0;
        }
        return info.type;
    }

    /**
     * Caches the package name from PackageInfo. It returns null without an Application, and an
     * empty cached value is treated as unset and read again.
     */
    public String getAppPackage() {
        if(null != mAppPackageName && mAppPackageName.isEmpty() == false) {
            return mAppPackageName;
        }

        Application _app = this.getApplication();
        if(null==_app) {
            return null;
        }
        try {
            PackageManager packageManager = _app.getPackageManager();
            if(null == packageManager) {
                return null;
            }
            PackageInfo packInfo = packageManager.getPackageInfo(_app.getPackageName(), 0);
            if(null != packInfo) {
                mAppPackageName = packInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return mAppPackageName;
    }
    public String getOSVersion() {
        if(false == TextUtils.isEmpty(mOSVersion)) {
            return mOSVersion;
        }

        WeakReference<Application> appRef = mApp;
        if(null==appRef) {
            return null;
        }
        Application _app = appRef.get();
        if(null==_app) {
            return null;
        }
        try {
            PackageManager packageManager = _app.getPackageManager();
            if(null == packageManager) {
                return null;
            }
            PackageInfo packInfo = packageManager.getPackageInfo(_app.getPackageName(), 0);
            if(null == packInfo) {
                return null;
            }
            mOSVersion = packInfo.versionName;
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.getStackTrace();
        }
        return null;
    }
    /**
     * Same caching pattern as getAppPackage, applied to PackageInfo.versionName. A lookup failure
     * leaves the field unchanged and returns it, possibly null.
     */
    public String getAppVersionName() {
        if(null != mAppVersionName && mAppVersionName.isEmpty() == false) {
            return mAppVersionName;
        }

        Application _app = this.getApplication();
        if(null==_app) {
            return null;
        }
        try {
            PackageManager packageManager = _app.getPackageManager();
            if(null == packageManager) {
                return null;
            }
            PackageInfo packInfo = packageManager.getPackageInfo(_app.getPackageName(), 0);
            if(null != packInfo) {
                mAppVersionName = packInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return mAppVersionName;
    }
    /**
     * Returns 0 without an Application or PackageManager, or on failure. The int versionCode is
     * widened to long when cached.
     */
    public long getAppVersionCode() {
        if(mAppVersionCode > 0) {
            return mAppVersionCode;
        }

        Application _app = this.getApplication();
        if(null==_app) {
            return 0;
        }
        try {
            PackageManager pm = _app.getPackageManager();
            if(null == pm) {
                return 0;
            }
            PackageInfo pkgInfo = pm.getPackageInfo(_app.getPackageName(), 0);
            if(null != pkgInfo) {
                mAppVersionCode = pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return mAppVersionCode;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getSystemAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Constant, sent as devType in every common parameter set.
     */
    public int getDeviceType() {
        return 2;
    }
    /**
     * Masking with SCREENLAYOUT_SIZE_MASK isolates the size bits, and the ">=" test makes both
     * large and xlarge layouts count as a pad.
     */
    public boolean isPad() {
        Application _app = this.getApplication();
        if(null==_app) {
            return false;
        }
        return (_app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Prefers the external cache directory, but only while external storage is mounted and not
     * removable. Otherwise, or when that directory is missing, it falls back to the internal cache
     * directory. A candidate counts only if its path is non-empty and the directory exists; with
     * neither available, null is returned.
     */
    public String getDiskCachePath() {
        Application _app = this.getApplication();
        if(null==_app) {
            return null;
        }
        String cachePath = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.isExternalStorageRemovable()) {
            File file = _app.getExternalCacheDir();
            if(null != file) {
                cachePath = file.getPath();
            }
            // The empty branch leaves a null or empty path as it is, and only a real path is
            // checked for existence.
            if(null==cachePath||cachePath.isEmpty()) {
            } else {
                file = new File(cachePath);
                if(null==file||!file.exists()) {
                    cachePath = null;
                }
            }
        }
        if(null==cachePath||cachePath.isEmpty()) {
            File file = _app.getCacheDir();
            if(null != file) {
                cachePath = file.getPath();
            }
            if(null==cachePath||cachePath.isEmpty()) {
            } else {
                file = new File(cachePath);
                if(null==file||!file.exists()) {
                    cachePath = null;
                }
            }
        }
        return cachePath;
    }
    /**
     * Ensures "<cache>/IM" exists as a directory: a plain file of that name is deleted first, and
     * mkdir (one level) creates the folder; this is enough because getDiskCachePath has already
     * confirmed the parent exists. Any failure yields null, and the result, null included,
     * replaces mCachePath.
     */
    public String getDiskBasePath() {
        String cachePath = this.getDiskCachePath();
        if(null != cachePath && false == cachePath.isEmpty()) {
            cachePath = cachePath + "/IM";
            File file = new File(cachePath);
            if(null!=file && file.exists() && file.isFile()) {
                if(false==file.delete()) {
                    cachePath = null;
                }
            }
            if(null!=file) {
                if(file.exists() == false) {
                    if(false==file.mkdir()) {
                        cachePath = null;
                    }
                }
            }
        }
        mCachePath = cachePath;
        return cachePath;
    }
    /**
     * subpath may contain slashes because mkdirs creates every missing level. A non-directory
     * already at the target is deleted first, and null is returned when the delete or creation
     * fails. On success the path of an existing directory is returned.
     */
    public String getFileBasePath(String subpath) {
        String cachePath = this.getDiskBasePath();
        if(null==cachePath||cachePath.isEmpty()) {
            return null;
        }
        cachePath += '/';
        cachePath += subpath;
        File file = new File(cachePath);
        if(null!=file && file.exists() && !file.isDirectory() ) {
            if(false==file.delete()) {
                return null;
            }
        }
        if(null!=file) {
            if(file.exists() == false) {
                if(false==file.mkdirs()) {
                    return null;
                }
            }
        }
        return cachePath;
    }
    /**
     * Only recomputes when nothing non-empty is cached. A directory removed after caching is
     * therefore not recreated here, which is why getCacheMediaFileName runs its own mkdirs.
     */
    public String getCachePath() {
        if(mCachePath != null && mCachePath.isEmpty() == false) {
            return mCachePath;
        }
        return this.getDiskBasePath();
    }

    /**
     * Empties the remote or local subtree but keeps its top directory, because needDeleteSelf is
     * false. Files directly under the cache root are not touched.
     */
    public void removeCacheMediaFile(boolean isRemote) {
        String cachePath = this.getCachePath();
        String subDir = null;
        if(isRemote) {
            subDir = "remote";
        } else {
            subDir = "local";
        }
        removeDirectory(cachePath + "/" + subDir, false);
    }

    /**
     * Both bounds are exclusive, and fileType indexes IM_MEDIA_FILE_DIRECTORY_NAMES. The result
     * has the form <cache>/<remote|local>/<dir name>/<yyyyMMdd>/<millis>.<rand>.<index>.<ext>.
     * Only the directories are created; the file itself is not. For example, the third name of a
     * run with rand 417 and ext "jpg" ends in ".417.3.jpg".
     */
    public String getCacheMediaFileName(boolean isRemote, int fileType, String id, String prefix, String ext) {
        if(fileType <= IMConfig.IM_MEDIA_FILE_TYPE_MIN) {
            return null;
        } else if(fileType >= IMConfig.IM_MEDIA_FILE_TYPE_MAX) {
            return null;
        }

        String cachePath = this.getCachePath();
        if(null != cachePath && false == cachePath.isEmpty()) {
            // A zero splitter makes getTodayString emit eight digits with no separators, so each
            // day gets its own folder.
            String today = getTodayString((char) 0);

            String fileDirectoryName = IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[fileType];
            String subpath = "";
            if(isRemote){
                subpath = "remote" + "/" + fileDirectoryName + "/" + today;
            } else {
                subpath = "local" + "/" + fileDirectoryName + "/" + today;
            }
            // Math.random() is in [0, 1), so rand falls between 0 and 9999.
            int rand = (int)(Math.random() * 10000);
            String fileName = System.currentTimeMillis() + "." + rand + "." + mMediaFileIndex.incrementAndGet() + "." + ext;
            String dirName = this.getCachePath() + "/" + subpath;
            File file = new File(dirName);
            if (null != file) {
                // A plain file blocking the folder name is deleted, so that mkdirs can create the
                // directory in its place.
                if (file.exists() && false == file.isDirectory()) {
                    file.delete();
                }
                if (false == file.exists()) {
                    if (false == file.mkdirs()) {
                        return null;
                    }
                }
            }
            return dirName + "/" + fileName;
        }

        return null;
    }

    /**
     * Unlike the neighbouring path getters, the results of delete and mkdirs are ignored here. The
     * "<base>/logs" path is returned even if the folder could not be created.
     */
    public String getLogPath() {
        String path = this.getDiskBasePath();
        if(null == path || path.isEmpty()) {
            return null;
        }
        path = path + "/logs";
        File file = new File(path);
        if(null!=file && file.exists() && file.isDirectory()==false) {
            file.delete();
        }
        if(null!=file && file.exists()==false) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Ensures "<base>/dbs" is a directory. Null is returned when a blocking file cannot be deleted
     * or the folder cannot be created.
     */
    public String getCacheDataBasePath() {
        String cachePath = this.getDiskBasePath();
        if(null==cachePath||cachePath.isEmpty()) {
            return null;
        }
        cachePath += "/dbs";
        File file = new File(cachePath);
        if(null!=file && file.exists() && file.isDirectory()==false ) {
            if(false==file.delete()) {
                return null;
            }
        }
        if(null!=file) {
            if(file.exists() == false) {
                if(false==file.mkdirs()) {
                    return null;
                }
            }
        }
        return cachePath;
    }

    /**
     * Reads the "getprop" output line by line and keeps every line containing "dns" or "DNS",
     * joined with newlines and trimmed. Null is returned only when no process or stream could be
     * obtained. If nothing matches, the result is an empty string.
     */
    public String getLocalDns() {
        Process process = executeShellCommand("getprop");
        if(null == process) {
            return null;
        }
        String line = null;
        InputStream in = process.getInputStream();
        if(null==in) {
            destroyProcess(process);
            return null;
        }
        BufferedReader bufferedReader = null;
        InputStreamReader isReader = null;
        try {
            isReader = new InputStreamReader(in);
            bufferedReader = new BufferedReader(isReader);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        StringBuilder dnsBuilder = new StringBuilder();
        if(null != bufferedReader) {
            while(true) {
                try{
                    line = bufferedReader.readLine();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } catch (Throwable th) {
                    th.printStackTrace();
                    break;
                }
                // end of the command output
                if(null == line) {
                    break;
                }
                if (line.contains("dns") || line.contains("DNS")) {
                    dnsBuilder.append(line);
                    dnsBuilder.append('\n');
                }
                // The match check runs first, and then a blank line ends the scan just like end of
                // output. Lines after the first blank one are never examined.
                if(line.isEmpty()) {
                    break;
                }
            }

            // The reader, the wrapped stream reader, the raw stream and the process are released
            // in that order. Each step catches its own errors, so one failure does not skip the
            // rest.
            try{
                bufferedReader.close();
            }  catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        if(null!=isReader) {
            try {
                isReader.close();
            }  catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        closeInputStream(in);
        destroyProcess(process);
        return dnsBuilder.toString().trim();
    }

    /**
     * Returns null for a null or empty cmd, or when the process cannot be started. Errors are
     * printed rather than thrown, so callers only test for null.
     */
    private Process executeShellCommand(String cmd) {
        if(null == cmd || cmd.isEmpty()) {
            return null;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
        }  catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return process;
    }
    /**
     * Swallows every error, so cleanup at the end of getLocalDns always completes.
     */
    private void destroyProcess(Process process) {
        if(null == process) {
            return;
        }
        try{
            process.destroy();
        }  catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    private void closeInputStream(InputStream in) {
        if(null==in) {
            return;
        }
        try{
            in.close();
        }  catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    /**
     * Posts the common parameters to the config URL, and the answer is handled asynchronously by
     * the listener below. It returns false when there is no SDK config, in which case no failure
     * is counted. It also returns false when the POST could not be queued; then the failure
     * handler has already run with nulls, counting the failure and clearing the pending flag.
     */
    private boolean realQueryIMConfig(final String reqUserId, final String reqToken) {
        Map<String, String> params = this.getHttpCommonParams();
        final IMConfig sdkConfig =LVIMSDK.sharedInstance().getConfig();
        if(null == sdkConfig) {
            return false;
        }

        // begin is called just before the POST, and every callback path below ends the same state
        // object, so each attempt reports exactly one begin/end pair.
        final IMBridger.IMReportMessageState reportMessageState = new IMBridger.IMReportMessageState();

        IMHttpClient.CMHttpEventListener listener = new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, IMBaseHelper.getRequestLog(req, rsp), req.mMonitorData.exception);
                    }
                }
                // -100 tags transport failures. When rsp is null, as in the synchronous call after
                // a refused POST, the HTTP code is also logged as -100 and the business code as
                // -101.
                if(null != rsp) {
                    logQueryFailure(rsp.mErrorCode, -100, "HTTP_ERROR " + rsp.mErrorMsg);
                    reportMessageState.end(rsp.mErrorCode, 0, -100, true);
                } else {
                    logQueryFailure(-100, -101, "HTTP_ERROR");
                    reportMessageState.end(-100, 0, -100, false);
                }
            }
            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                //解析数据，保存配置
                final IMConfig sdkConfig =LVIMSDK.sharedInstance().getConfig();
                if(null == sdkConfig || sdkConfig.invalid()) {
                    logQueryFailure(0, 11001, "INVALID_SDK_CONFIG");
                    return;
                }
                final String sdkUserId = sdkConfig.mAppUserID;
                if(null == sdkUserId || !reqUserId.contentEquals(sdkUserId)) {
                    logQueryFailure(0, 11002, "DIFF_SDK_USERID");
                    return;
                }
                try {
                    if(null != req && null != rsp) {
                        URL url = req.getUrl();
                        if(null != url) {
                            defaultIMRequestStatListener.onIMRequest(url.toString(), true, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, rsp.mErrorMsg, null);
                        }
                    }

                    String content = rsp.getStringContent();
                    int status = 0;
                    JSONObject obj = null;
                    if(null!=content && content.isEmpty()==false) {
                        // The body must be a JSON object with a "status" number and a "data"
                        // object. A missing status reads as 0 and later fails the 200 check, and a
                        // missing data object ends as DATA_ERROR.
                        JSONObject root = new JSONObject(content);
                        obj = root.optJSONObject("data");
                        status = root.optInt("status", 0);
                    }
                    if(null==obj) {
                        logQueryFailure(rsp.mErrorCode, status, "DATA_ERROR");
                        return;
                    }
                    // status
                    // 10001 token过期
                    // 200  成功
                    String contentJson = obj.toString();
                    if(null==contentJson || contentJson.isEmpty()) {
                        logQueryFailure(rsp.mErrorCode, status, "JSON_DATA_ERROR");
                        return;
                    }
                    // An expired token notifies the module listener, clears every IM cache,
                    // disconnects, and is still counted as a failure, so the next attempt waits
                    // longer.
                    if (10001 == status) {
                        IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
                        if (null != listener) {
                            listener.onIMTokenExpired(getAppID(), reqUserId);
                        }

                        IMCore.clearCache(true, true, true, true);
                        IMCore.disconnect(false);
                        logQueryFailure(0, 10001, "IM_QUERY_CONFIG_TOKEN_EXPIRED");
                        return;
                    }
                    if(200!=status) {
                        logQueryFailure(rsp.mErrorCode, status, "STATUS_ERROR");
                        return;
                    }
                    IMCore.writeLogContent(true, "IM_QUERY_CONFIG_SUCCESSED");
                    LvImLogs.d(IMBaseHelper.this, "realQueryConfig content = " + contentJson);
                    // Only the "data" object is stored. queryIMConfig cleared the server config
                    // before sending, so it stays null until this line runs.
                    IMCore.setIMServerConfig(contentJson);
                    reportMessageState.end(rsp.mErrorCode, status, 0, true);
                    // Success is the only path that resets the failure count, bringing the next
                    // wait back down to 5000 ms.
                    synchronized (IMBaseHelper.this) {
                        mQueryIMConfigFailedCount = 0;
                        mQueryIMConfigPending = false;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    logQueryFailure(rsp.mErrorCode, -10, "EXCEPTION");
                } catch (Exception e) {
                    e.printStackTrace();
                    logQueryFailure(rsp.mErrorCode, -10, "EXCEPTION");
                } catch (Throwable th) {
                    th.printStackTrace();
                    logQueryFailure(rsp.mErrorCode, -10, "EXCEPTION");
                }
            }
            // Every failure path goes through here: it writes a log line, increments the back-off
            // counter and clears the pending flag. A failed query therefore never blocks later
            // ones, it only delays them.
            void logQueryFailure(int httpCode, int bussCode, String msg) {
                IMCore.writeLogContent(true, "IM_QUERY_CONFIG_FAILED(" + httpCode + "/" + bussCode + ") " + msg);
                synchronized (IMBaseHelper.this) {
                    mQueryIMConfigFailedCount++;
                    mQueryIMConfigPending = false;
                }
            }
        };
        String url = this.getQueryIMConfigURL();
        reportMessageState.begin("QUERY_IM_CONFIG", url);
        // A refused POST is routed through the same failure handler, so the counter and pending
        // flag follow one rule whether the request failed early or late.
        if(false==IMHttpHelper.easyPOST(url, params, listener)) {
            listener.onCMHttpEventFailed(null, null);
            return false;
        }

        IMCore.writeLogContent(true, "IM_QUERY_CONFIG_PENDING");
        return true;
    }

    ///////////////
    public static int getStringCRC32(String str) {
        // Returns 0 for null, empty or unencodable input, so 0 cannot tell those cases apart from
        // a string whose CRC is really 0.
        if(null == str || str.length() <= 0) {
            return 0;
        }
        byte[] buffer = null;
        try {
            buffer = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if(null==buffer||buffer.length <= 0) {
            return 0;
        }
        return IMCore.getBufferCRC32(buffer, 0, buffer.length);
    }
    /**
     * Uses the default calendar and time zone. One is added to the month because Calendar months
     * start at 0, and month and day are zero-padded. With '-' the seventh of March gives
     * "<year>-03-07"; with a zero splitter the same day gives eight digits.
     */
    public static String getTodayString(char splitter) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        StringBuilder sb = new StringBuilder();
        sb.append(year + "");
        if(splitter!=0) {
            sb.append(splitter);
        }
        if(month < 10) {
            sb.append('0');
        }
        sb.append(month + "");
        if(splitter!=0) {
            sb.append(splitter);
        }
        if(day < 10) {
            sb.append('0');
        }
        sb.append(day + "");

        return sb.toString();
    }
    /**
     * The size comes from available(), which for a local file is its remaining length. Only files
     * strictly smaller than maxFileLength are loaded: with a limit of 1024, a 1024-byte file gives
     * null. An empty file also gives null, and so does a read that ends before the buffer is full.
     */
    public static byte[] readFileBuffer(String filePath, int maxFileLength) {
        if(TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if(null==file) {
            return null;
        }
        if(false==file.exists())  {
            return null;
        }
        if(false == file.isFile()) {
            return null;
        }
        FileInputStream fis = null;
        int size = 0;
        try {
            fis = new FileInputStream(file);
            size = fis.available();
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if(null==fis) {
            return null;
        }

        byte[] buffer = null;
        if(size > 0 && size < maxFileLength) {
            try {
                buffer = new byte[size];
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }

            if(null != buffer) {
                int offset = 0;
                while (offset < size) {
                    try {
                        int readed = fis.read(buffer, offset, size - offset);
                        if(-1 == readed) {
                            break;
                        }
                        if(readed > 0) {
                            offset += readed;
                        } else {
                            // A zero-byte read is retried after 10 ms rather than treated as the
                            // end. An interrupted sleep is caught by the Exception handler and the
                            // loop keeps going.
                            Thread.sleep(10L);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if(offset < size) {
                    buffer = null;
                }
            }
        }
        // The stream is closed on every path after opening, including when the size was out of
        // range and nothing was read.
        try {
            fis.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return buffer;
    }
    /**
     * Return codes: -1 empty path, -2 empty buffer, -3 offset out of range, -4 bad length, -10
     * open failed, -20/-21/-22 write failed, 0 success. For example, a buffer of length 10 with
     * offset 8 and length 3 needs 11 bytes and gives -4.
     */
    public static int writeFileBuffer(String filePath, byte[] buffer, int offset, int length, boolean needAppend) {
        if(TextUtils.isEmpty(filePath)) {
            return -1;
        }
        if(null == buffer || buffer.length <= 0) {
            return -2;
        }
        if(offset < 0 || offset >= buffer.length) {
            return -3;
        }
        if(length <= 0 || offset+length > buffer.length) {
            return -4;
        }
        File file = new File(filePath);
        // When not appending, any existing file is deleted first, so the write starts from an
        // empty file.
        if(true != needAppend) {
            if(null!=file&&file.exists()) {
                file.delete();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, needAppend);
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if(null==fos) {
            return -10;
        }
        int ret = 0;
        try {
            fos.write(buffer, offset, length);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            ret = -20;
        } catch (Exception e) {
            e.printStackTrace();
            ret = -21;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            ret = -22;
        }
        if(null!=fos) {
            try {
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return ret;
    }
    /**
     * A missing file counts as success (0). A directory at the path gives -2, and a failed delete
     * gives -3.
     */
    public static int removeFile(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            return -1;
        }
        File file = new File(filePath);
        if(null==file) {
            return -1;
        }
        if(false==file.exists())  {
            return 0;
        }
        if(false == file.isFile()) {
            return -2;
        }
        if(false==file.delete()) {
            return -3;
        }

        return 0;
    }
    public static int removeDirectory(String dirPath, boolean needDeleteSelf) {
        if(null==dirPath||dirPath.isEmpty()) {
            return -1;
        }
        return removeDirectory(new File(dirPath), needDeleteSelf);
    }
    /**
     * Deletes depth-first and stops at the first failure, which can leave a partly emptied tree.
     * Codes: -10 empty directory could not remove itself, -20 file, -30 subdirectory, -40 the
     * directory itself after emptying. A missing path or a non-directory returns 0 without doing
     * anything.
     */
    public static int removeDirectory(File dir, boolean needDeleteSelf) {
        if (dir == null) {
            return -1;
        }
        if (!dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }

        File[] children = dir.listFiles();
        if (null==children||children.length<=0) {
            if(needDeleteSelf && false==dir.delete()) {
                return -10;
            }
            return 0;
        }
        for (int i = 0; i < children.length; i++) {
            if(children[i].isFile()) {
                // A failed delete is tolerated when the file is gone anyway, so a file removed
                // concurrently does not abort the whole sweep.
                if(false==children[i].delete()&&children[i].exists()) {
                    return -20;
                }
            } else if(children[i].isDirectory()) {
                if(0!=removeDirectory(children[i], true)) {
                    return -30;
                }
            }
        }

        if(needDeleteSelf) {
            if (false == dir.delete() && dir.exists()) {
                return -40;
            }
        }
        return 0;
    }
    /**
     * Hashes the UTF-8 bytes and upper-cases the 40 hex digits. Null or empty input returns null.
     */
    public static String getSHA1(String str) {
        if(null==str || str.length()<=0) {
            return null;
        }
        byte[] buffer = null;
        try {
            buffer = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        String sha1 = getSHA1(buffer);
        if (null != sha1 && sha1.length() > 0) {
            sha1 = sha1.toUpperCase();
        }
        return sha1;
    }
    /**
     * Unlike the String overload, this returns lower-case hex. If the digest cannot run,
     * retByteArray stays null and byte2hex turns that into null.
     */
    public static String getSHA1(byte[] buffer) {
        if (null == buffer || buffer.length <= 0) {
            return null;
        }

        byte[] retByteArray = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
            messagedigest.update(buffer);
            retByteArray = messagedigest.digest();
        } catch (NoSuchAlgorithmException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return byte2hex(retByteArray);
    }
    /**
     * Masking with 0xFF stops negative bytes from sign-extending, and single digits are
     * zero-padded, so every byte gives exactly two lower-case characters: -1 gives "ff" and 10
     * gives "0a".
     */
    public static String byte2hex(byte[] bytes) {
        if (null == bytes || bytes.length <= 0) {
            return null;
        }

        String hex = "";
        String byteHex = "";
        for (int n = 0; n < bytes.length; n++) {
            byteHex = (Integer.toHexString(bytes[n] & 0xFF));
            if (byteHex.length() == 1) {
                hex = hex + "0" + byteHex;
            } else {
                hex = hex + byteHex;
            }
        }
        return hex;
    }

    /**
     * Empty when either side is missing, so failure reports without a response carry no log text.
     */
    public static String getRequestLog(IMHttpRequest req, IMHttpResponse rsp) {
        if (req == null || rsp == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("CMHttpRequest=").append(req.toString()).append(", CMHttpResponse=").append(rsp.toString());
        return builder.toString();
    }
    public IMRequestStatListener mIMRequestStatListener;

    /**
     * The registered listener is copied into a local before the null check, so setting it to null
     * concurrently cannot cause a call on null between the check and the call.
     */
    public IMRequestStatListener defaultIMRequestStatListener = new IMRequestStatListener() {
        @Override
        public void onIMRequest(String url, boolean isSuccess, long duration, long mRequestTimestamp, long mResponseTimestamp, int httpCode, String log, Throwable throwable) {
            IMRequestStatListener listener = mIMRequestStatListener;
            if (listener != null) {
                listener.onIMRequest(url, isSuccess, duration, mRequestTimestamp, mResponseTimestamp, httpCode, log, throwable);
            }
        }
    };

    public static class IMSimCardInfo {
        /**
         * Each array holds one element per comma-separated entry of the matching system property,
         * and is null when the property is empty or missing.
         */
        public String iso_mcc_mnc[];
        public String iso_country[];
        public String iso_roaming[];
        public String sim_mcc_mnc[];
        public String sim_country[];
        /**
         * Leaves every array null, so invalid() is true until refresh() runs.
         */
        public IMSimCardInfo() {

        }
        public IMSimCardInfo(boolean isRefresh) {
            if(isRefresh) {
                refresh();
            }
        }

        private String[] getItem(String key) {
            if(TextUtils.isEmpty(key)) {
                return null;
            }
            String value = IMCore.getSystemProperty(key, null);
            if(TextUtils.isEmpty(value)) {
                return null;
            }
            return value.split(",");
        }

        /**
         * Valid only when both the network and the SIM numeric operator lists have at least one
         * entry. The country and roaming arrays are not checked.
         */
        public boolean invalid() {
            if(null==iso_mcc_mnc || iso_mcc_mnc.length <= 0) {
                return true;
            }
            if(null==sim_mcc_mnc || sim_mcc_mnc.length <= 0) {
                return true;
            }
            return false;
        }

        /**
         * Replaces all five arrays on every call, so any property that has since become empty
         * turns the matching field back to null.
         */
        public void refresh() {
            iso_mcc_mnc = getItem("gsm.operator.numeric");
            iso_country = getItem("gsm.operator.iso-country");
            iso_roaming = getItem("gsm.operator.isroaming");

            sim_mcc_mnc = getItem("gsm.sim.operator.numeric");
            sim_country = getItem("gsm.sim.operator.iso-country");
        }
    }
    public interface IMQueryUnReadMessageListListener {
        /**
         * errorCode is 0 with content on success; otherwise it carries the transport error or one
         * of the negative codes used by queryUnReadMessage.
         */
        void onIMQueryUnReadMessageListCallback(int errorCode, int responseCode, String content);
    }
    public interface IMRequestStatListener {
        /**
         * duration is response timestamp minus request timestamp. On failure, log holds
         * getRequestLog output and throwable the recorded exception; on success, log is the
         * response error message and throwable is null.
         */
        void onIMRequest(String url, boolean isSuccess, long duration, long requestTimestamp, long responseTimestamp, int httpCode, String log, Throwable throwable);
    }
    ////////////////////////////////////////////////////////////////////////////
    public static final String pushTokenUrl = "http://gcm.server.example/rpc/user/report";
    /**
     * Sends its own parameters, not the common set. The timestamp is in seconds, whereas
     * getHttpCommonParams uses milliseconds. The sign is the MD5 of action, aid, appid, userId,
     * regid, timestamp and the push sign key, concatenated without separators in that order. It
     * returns quietly when there is no config, and the result of easyPOST is discarded, so
     * listener may never be called.
     */
    public static void reportPushAction(String userId, final int action, String regid, IMHttpClient.CMHttpEventListener listener) {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        String pushxaid = config.mAppXAID;
        String appid = LVIMSDK.sharedInstance().getAppID();
        long now = System.currentTimeMillis()/1000;
        String pushSignKey = IMCore.getPushSignKey();
        String signSrc = action + "" + pushxaid + appid + userId + regid+ now+ pushSignKey;
        String sign = IMHttpHelper.getStringMD5(signSrc);
        LvImLogs.d(TAG,"reportPushAction sign = "+sign);
        params.put("action", action+"");
        params.put("aid", pushxaid);
        params.put("appid", appid);
        params.put("openid",userId);
        params.put("regid",regid);
        params.put("timestamp",now+"");
        params.put("sign",sign);

        IMHttpHelper.easyPOST(pushTokenUrl, params, listener);
    }
    ///////////////////////////////////////////////////////////////////////////
    public boolean isQueryIMConfigPending() {
        return mQueryIMConfigPending;
    }
    /**
     * Debug mode picks the debug URL outright and never falls back to the release URL. An empty
     * result becomes null. The other URL getters below follow the same rule.
     */
    public String  getQueryIMConfigURL() {
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return null;
        }
        String url = config.mIMQueryConfigURL;
        if(config.mIsDebugMode) {
            url = config.mIMQueryConfigURL_DEBUG;
        }
        if(null==url||url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Return codes: -1 no user, -2 no token, -3 offline, -10 already pending, -11 back-off not yet
     * elapsed, -30 request not started, 0 request sent.
     */
    public int queryIMConfig(String reqUserId, String reqToken) {
        if(null==reqUserId) {
            return -1;
        } else if(reqUserId.isEmpty()) {
            return -1;
        }
        if(null==reqToken) {
            return -2;
        } else if(reqToken.isEmpty()) {
            return -2;
        }
        if(getNetworkType() == 0) {
            return -3;
        }
        synchronized (this) {
            if(mQueryIMConfigPending) {
                return -10;
            }
            // Example: 0 failures give 5000 ms, 2 give 15000 ms, and from 35 failures on the wait
            // stays at the 180000 ms cap.
            long interval = mQueryIMConfigFailedCount * mQueryIMConfigInterval + mQueryIMConfigInterval;
            if(interval > (mQueryIMConfigInterval * 36)) {
                interval = mQueryIMConfigInterval * 36;
            }
            // Taking the absolute difference means that moving the clock in either direction by
            // more than the interval lets the next query through instead of blocking it.
            long diff = Math.abs(System.currentTimeMillis() - mQueryIMConfigTime);
            if(diff < interval) {
                return -11;
            }
            // The pending flag and timestamp are set in the same lock as the checks, so two
            // threads cannot both pass and send duplicate queries.
            mQueryIMConfigPending = true;
            mQueryIMConfigTime = System.currentTimeMillis();
        }
        // The old server config is dropped before asking for a new one, and stays dropped if the
        // query fails.
        IMCore.setIMServerConfig(null);
        // On failure realQueryIMConfig may already have cleared the flag through its failure
        // handler. Clearing it again here covers the no-config case, where no handler ran.
        if(false==this.realQueryIMConfig(reqUserId, reqToken)) {
            synchronized (this) {
                mQueryIMConfigPending = false;
            }
            return -30;
        }

        return 0;
    }
    public boolean isQueryIMUnReadMessagePending() {
        return mQueryIMUnReadMessagePending;
    }
    public String  getQueryIMUnReadMessageURL() {
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return null;
        }
        String url = config.mIMQueryUnReadMessageURL;
        if(config.mIsDebugMode) {
            url = config.mIMQueryUnReadMessageURL_DEBUG;
        }
        if(null==url||url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Only one unread query runs at a time, but there is no back-off. Listener codes: 0 with
     * content on HTTP 200 with a body, -201 SDK config invalid, -202 user changed, -102 non-200 or
     * empty body, and the transport error (or -101 without a response) on failure. Every path
     * clears the pending flag.
     */
    public int queryUnReadMessage(final String reqUserId, String reqType, long cltLastMsgId, long svrLastMsgId, long lastSequence, int reqCount, final IMBaseHelper.IMQueryUnReadMessageListListener listener) {
        if(TextUtils.isEmpty(reqUserId)) {
            return -1;
        }
        if(TextUtils.isEmpty(reqType)) {
            return -2;
        }
        if(reqCount <= 0) {
            return -3;
        }
        if(getNetworkType() == 0) {
            return -4;
        }
        if(null==listener) {
            return -5;
        }
        // reqType must be one of the four literal values; any other value is rejected before the
        // pending flag is taken.
        if(!"all".contentEquals(reqType)&&!"private".contentEquals(reqType)&&!"group".contentEquals(reqType)&&!"system".contentEquals(reqType)) {
            return -6;
        }
        synchronized (this) {
            if(mQueryIMUnReadMessagePending) {
                return -10;
            }
            mQueryIMUnReadMessagePending = true;
        }
        final String queryUrl = this.getQueryIMUnReadMessageURL();

        Map<String, String> params = this.getHttpCommonParams();
        params.put("type", reqType);
        params.put("msgId", svrLastMsgId + "");
        params.put("cMsgId", cltLastMsgId + "");
        params.put("sequence", lastSequence + "");
        params.put("count", reqCount + "");
        final IMBridger.IMReportMessageState reportMessageState = new IMBridger.IMReportMessageState();
        // The event name embeds the upper-cased type, for example "IM_QUERY_GROUP_UNREAD_MESSAGE".
        reportMessageState.begin("IM_QUERY_" + reqType.toUpperCase() + "_UNREAD_MESSAGE", queryUrl);
        if(false==IMHttpHelper.easyPOST(queryUrl, params, new IMHttpClient.CMHttpEventListener(){
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, IMBaseHelper.getRequestLog(req, rsp), req.mMonitorData.exception);
                    }
                }
                if(null != rsp) {
                    reportMessageState.end(rsp.mErrorCode, -100, rsp.mErrorCode, true);
                    listener.onIMQueryUnReadMessageListCallback(rsp.mErrorCode, rsp.mResponseCode, null);
                } else {
                    reportMessageState.end(-100, -100, -100, false);
                    listener.onIMQueryUnReadMessageListCallback(-101, 0, null);
                }
                synchronized (IMBaseHelper.this) {
                    mQueryIMUnReadMessagePending = false;
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, rsp.mErrorMsg, null);
                    }
                }
                String content = null;
                int errCode = (rsp!=null?rsp.mErrorCode:0);
                int rspCode = (null==rsp?0:rsp.mResponseCode);
                final IMConfig sdkConfig =LVIMSDK.sharedInstance().getConfig();
                if(null == sdkConfig || true == sdkConfig.invalid()) {
                    reportMessageState.end(rsp.mResponseCode, -201, rsp.mErrorCode, true);
                    listener.onIMQueryUnReadMessageListCallback(-201, rspCode, content);
                    synchronized (IMBaseHelper.this) {
                        mQueryIMUnReadMessagePending = false;
                    }
                    return ;
                }
                final String sdkUserId = sdkConfig.mAppUserID;
                if(null == sdkUserId || true != reqUserId.contentEquals(sdkUserId)) {
                    reportMessageState.end(rsp.mResponseCode, -202, rsp.mErrorCode, true);
                    listener.onIMQueryUnReadMessageListCallback(-202, rspCode, content);
                    synchronized (IMBaseHelper.this) {
                        mQueryIMUnReadMessagePending = false;
                    }
                    return ;
                }
                if(null != rsp && HttpURLConnection.HTTP_OK == rsp.mResponseCode) {
                    content = rsp.getStringContent();
                    if(null!=content&&content.length()>0) {
                        reportMessageState.end(rsp.mResponseCode, 0, rsp.mErrorCode, true);
                        listener.onIMQueryUnReadMessageListCallback(0, rspCode, content);
                        synchronized (IMBaseHelper.this) {
                            mQueryIMUnReadMessagePending = false;
                        }
                        return ;
                    }
                }
                reportMessageState.end(rspCode, -200, errCode, true);
                listener.onIMQueryUnReadMessageListCallback(-102, rspCode, null);
                synchronized (IMBaseHelper.this) {
                    mQueryIMUnReadMessagePending = false;
                }
            }
        })) {
            synchronized (this) {
                mQueryIMUnReadMessagePending = false;
            }
            return -30;
        }
        return 0;
    }

    public String  getQueryIMSessionListURL() {
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return null;
        }
        String url = config.mIMQuerySessionListURL;
        if(config.mIsDebugMode) {
            url = config.mIMQuerySessionListURL_DEBUG;
        }
        if(null==url||url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * Has no pending flag or back-off, so overlapping page requests are allowed. pageNum may be 0.
     * Listener codes: 0 with the parsed JSON root and its "status", -103 body not JSON, -102
     * non-200, and the transport error (or -101 without a response) on failure.
     */
    public int querySessionList(int pageNum, int pageSize, final IMBridger.IMQuerySessionListListener listener) {
        if(pageNum < 0 || pageSize <= 0) {
            return -1;
        }
        if(null==listener) {
            return -2;
        }
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return -3;
        }
        if(true==config.invalid()) {
            return -4;
        }
        String queryUrl = this.getQueryIMSessionListURL();
        if(null==queryUrl||queryUrl.isEmpty()) {
            return -5;
        }

        Map<String, String> params = this.getHttpCommonParams();
        params.put("pageNum", pageNum + "");
        params.put("pageSize", pageSize + "");

        final IMBridger.IMReportMessageState reportMessageState = new IMBridger.IMReportMessageState();
        reportMessageState.begin("IM_QUERY_SESSION_MESSAGE", queryUrl);
        if(false==IMHttpHelper.easyPOST(queryUrl, params, new IMHttpClient.CMHttpEventListener(){
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, IMBaseHelper.getRequestLog(req, rsp), req.mMonitorData.exception);
                    }
                }
                if(null != rsp) {
                    reportMessageState.end(rsp.mErrorCode, -100, rsp.mErrorCode, true);
                    listener.onIMQuerySessionListCallback(rsp.mErrorCode, rsp.mResponseCode, 0, null);
                } else {
                    reportMessageState.end(-100, -100, -100, false);
                    listener.onIMQuerySessionListCallback(-101, 0, 0, null);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, rsp.mErrorMsg, null);
                    }
                }
                String content = (rsp!=null?rsp.getStringContent():null);
                int errCode = (rsp!=null?rsp.mErrorCode:0);
                int rspCode = (rsp!=null?rsp.mResponseCode:0);
                if(null != rsp && HttpURLConnection.HTTP_OK == rsp.mResponseCode) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(null==obj) {
                        reportMessageState.end(rspCode, -201, errCode, true);
                        listener.onIMQuerySessionListCallback(-103, rspCode, 0, obj);
                        return ;
                    }
                    // The business code is read from "status" here, but from "code" in
                    // querySessionMessage. optInt yields 0 when the key is absent.
                    int bussCode = obj.optInt("status");
                    reportMessageState.end(rsp.mResponseCode, 0, rsp.mErrorCode, true);
                    listener.onIMQuerySessionListCallback(0, rspCode, bussCode, obj);
                    return ;
                }
                reportMessageState.end(rspCode, -200, errCode, true);
                listener.onIMQuerySessionListCallback(-102, rspCode, 0, null);
            }
        })) {
            return -30;
        }
        return 0;
    }

    public String  getQueryIMSessionMessageURL() {
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return null;
        }
        String url = config.mIMQuerySessionMessageURL;
        if(config.mIsDebugMode) {
            url = config.mIMQuerySessionMessageURL_DEBUG;
        }
        if(null==url||url.isEmpty()) {
            return null;
        }
        return url;
    }
    /**
     * pageNum is always sent as 1, and paging is driven by lastSequence and count. scope is
     * forwarded as "type" without checking, and days is sent as given.
     */
    public int querySessionMessage(String tui, long lastSequence, int count, String scope,int days,
                                   final IMBridger.IMQuerySessionMessageListener listener) {
        if (TextUtils.isEmpty(tui)) {
            return -1;
        }

        if (null == listener) {
            return -2;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (null == config) {
            return -3;
        }
        if (true == config.invalid()) {
            return -4;
        }
        String queryUrl = this.getQueryIMSessionMessageURL();
        if (null == queryUrl || queryUrl.isEmpty()) {
            return -5;
        }

        Map<String, String> params = this.getHttpCommonParams();
        params.put("tuid", tui);
        params.put("sequence", lastSequence + "");
        params.put("count", count + "");
        params.put("pageNum", 1 + "");
        params.put("type", scope);
        params.put("days",days+"");

        final IMBridger.IMReportMessageState reportMessageState = new IMBridger.IMReportMessageState();
        reportMessageState.begin("IM_QUERY_SESSION_MESSAGE", queryUrl);

        if (false == IMHttpHelper.easyPOST(queryUrl, params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                System.out.println("onCMHttpEventFailed" + rsp.toString());
                if (null != req) {
                    URL url = req.getUrl();
                    if (null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, IMBaseHelper.getRequestLog(req, rsp), req.mMonitorData.exception);
                    }
                }
                reportMessageState.end(rsp.mErrorCode, -100, rsp.mErrorCode, true);
                listener.onIMQuerySessionMessageCallback(rsp.mErrorCode, rsp.mResponseCode, 0, null);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                if (null != req && null != rsp) {
                    URL url = req.getUrl();
                    if (null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, rsp.mErrorMsg, null);
                    }
                }
                String content = rsp != null ? rsp.getStringContent() : null;
                LvImLogs.d(IMBaseHelper.this, "content = " + content);
                int errCode = rsp != null ? rsp.mErrorCode : 0;
                int rspCode = rsp != null ? rsp.mResponseCode : 0;
                if (null != rsp && HttpURLConnection.HTTP_OK == rsp.mResponseCode) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == obj) {
                        reportMessageState.end(rspCode, -201, errCode, true);
                        listener.onIMQuerySessionMessageCallback(-103, rspCode, 0, obj);
                        return;
                    }
                    int bussCode = obj.optInt("code");
                    reportMessageState.end(rsp.mResponseCode, 0, rsp.mErrorCode, true);
                    listener.onIMQuerySessionMessageCallback(0, rspCode, bussCode, obj);
                    return;
                }

                reportMessageState.end(rspCode, -200, errCode, true);
                listener.onIMQuerySessionMessageCallback(-102, rspCode, 0, null);
            }
        })) {
            return -30;
        }

        return 0;
    }

    /**
     * Return codes: -1 no URL, -2 offline, -10 pending or request not started, -11 back-off not
     * elapsed, 0 sent. The response is applied with IMCore.applyMessageMonitorConfig, and stored
     * only when that returns 0.
     */
    public int queryMessageMonitorConfig(String monitorUrl) {
        if(TextUtils.isEmpty(monitorUrl)) {
            return -1;
        }
        if(getNetworkType() == 0) {
            return -2;
        }
        synchronized (this) {
            if(mQueryIMMessageMonitorPending) {
                return -10;
            }
            // Example: 3 failures give 15000 + 15000 = 30000 ms, and the wait reaches the 180000
            // ms cap at 33 failures.
            long interval = mQueryIMMessageMonitorFailedCount * 5000L + mQueryIMMessageMonitorInterval;
            if(interval > (mQueryIMMessageMonitorInterval * 12)) {
                interval = mQueryIMMessageMonitorInterval * 12;
            }
            long diff = Math.abs(System.currentTimeMillis() - mQueryIMMessageMonitorTime);
            if(diff < interval) {
                return -11;
            }
            mQueryIMMessageMonitorPending = true;
            mQueryIMMessageMonitorTime = System.currentTimeMillis();
        }
        final IMBridger.IMReportMessageState reportMessageState = new IMBridger.IMReportMessageState();
        reportMessageState.begin("QUERY_IM_MESSAGE_MONITOR", monitorUrl);

        // dldt is year_month_day_hour_quarter, where MINUTE/15 is 0 to 3, so it stays the same
        // within each quarter hour; at 14:47 it ends "_14_3". Unlike getTodayString, month and day
        // are not zero-padded here.
        StringBuilder dldt = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        if(null == calendar) {
            dldt.append(System.currentTimeMillis()/1000);
        } else {
            dldt.append(calendar.get(Calendar.YEAR) + "_");
            dldt.append((calendar.get(Calendar.MONTH) + 1) + "_");
            dldt.append(calendar.get(Calendar.DATE) + "_");
            dldt.append(calendar.get(Calendar.HOUR_OF_DAY) + "_");
            dldt.append(calendar.get(Calendar.MINUTE)/15);
        }
        Map<String, String> params = new HashMap<>();
        params.put("dldt", dldt.toString());

        if(false==IMHttpHelper.easyGET(monitorUrl, params, new IMHttpClient.CMHttpEventListener(){
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, IMBaseHelper.getRequestLog(req, rsp), req.mMonitorData.exception);
                    }
                }

                if(null != rsp) {
                    reportMessageState.end(rsp.mResponseCode, -100, rsp.mErrorCode, true);
                } else {
                    reportMessageState.end(-100, -100, -100, false);
                }
                synchronized (IMBaseHelper.this) {
                    mQueryIMMessageMonitorFailedCount++;
                    mQueryIMMessageMonitorPending = false;
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                if(null != req && null != rsp) {
                    URL url = req.getUrl();
                    if(null != url) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true, rsp.mResponseTimestamp - req.mRequestTimestamp, req.mRequestTimestamp, rsp.mResponseTimestamp, rsp.mErrorCode, rsp.mErrorMsg, null);
                    }
                }

                String content = null;
                if(null != rsp) {
                    content = rsp.getStringContent();
                    reportMessageState.end(rsp.mResponseCode, 0, rsp.mErrorCode, true);
                } else {
                    reportMessageState.end(0, 0, 0, true);
                }

                int ret = IMCore.applyMessageMonitorConfig(content);
                if(ret==0) {
                    IMCore.setIMMonitorConfig(content);
                }

                // A completed request resets the back-off even when applyMessageMonitorConfig
                // rejected the content.
                synchronized (IMBaseHelper.this) {
                    mQueryIMMessageMonitorFailedCount = 0;
                    mQueryIMMessageMonitorPending = false;
                }
            }
        })) {

            // A refused GET counts as a failure and returns -10, the same code as "already
            // pending".
            synchronized (this) {
                mQueryIMMessageMonitorFailedCount++;
                mQueryIMMessageMonitorPending = false;
            }
            return -10;
        }
        return 0;
    }

    public String  getQueryUploadTokenS3URL() {
        IMConfig config =LVIMSDK.sharedInstance().getConfig();
        if(null==config) {
            return null;
        }
        String url = config.mIMQueryUploadTokenURL;
        if(config.mIsDebugMode) {
            url = config.mIMQueryUploadTokenURL_DEBUG;
        }
        if(null==url||url.isEmpty()) {
            return null;
        }
        return url;
    }

    /**
     * Hashes the first signing certificate's bytes and upper-cases the hex. A failure gives null
     * and is not cached, so the next call tries again. If another thread cached a value first,
     * that value is kept, but this call still returns its own result.
     */
    public String getAppSignSHA1() {
        if(null!=mAppSignSHA1&&mAppSignSHA1.length() > 0) {
            return mAppSignSHA1;
        }

        Application _app = this.getApplication();
        if(null==_app) {
            return null;
        }

        PackageManager pm = _app.getPackageManager();
        if(null == pm) {
            return null;
        }

        String sigName = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(_app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            byte[] certBytesData = signatures[0].toByteArray();
            sigName = getSHA1(certBytesData);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if(null!=sigName&&sigName.length() > 0) {
            sigName = sigName.toUpperCase();
        }
        synchronized (this) {
            if(null==this.mAppSignSHA1 || true==this.mAppSignSHA1.isEmpty()) {
                this.mAppSignSHA1 = sigName;
            }
        }
        return sigName;
    }
    ////////////////////////////////////////////////////////////////////////////
    public String zipUserLog(Map<String, String> imFiles, Map<String, String> bsFiles) {
        // Nothing is zipped without a user id. The archive is named "<userId>.zip" in the base
        // path, and when opening fails it is removed and null returned. The log folder goes in as
        // "/IM/logs/", each imFiles entry passes its key as the source and its value as the target
        // path to addPath, and each bsFiles entry goes through addFile.
        String userId = LVIMSDK.sharedInstance().getUserID();
        if(null==userId||userId.isEmpty()) {
            return null;
        }
        String zipName = this.getFileBasePath(userId + ".zip");
        if(null==zipName||zipName.isEmpty()) {
            return null;
        }
        IMZFile zf = new IMZFile();
        if(0!=zf.open(zipName, true)) {
            zf.remove();
            return null;
        }
        zf.addPath(this.getLogPath(), null, "/IM/logs/", 0);
        if(null!=imFiles&&imFiles.size()>0) {
            for (Map.Entry<String, String> entry : imFiles.entrySet()) {
                zf.addPath(entry.getKey(), null, entry.getValue(), 0);
            }
        }

        if(null!=bsFiles&&bsFiles.size()>0) {
            for (Map.Entry<String, String> entry : bsFiles.entrySet()) {
                zf.addFile(entry.getKey(), entry.getValue());
            }
        }
        zf.close();

        return zipName;
    }
    /**
     * The map must provide the keys "ultype", "ulurl", "dlurl" and "rpurl"; missing ones arrive as
     * null. The flag check here only skips creating a thread; the real check is repeated under the
     * lock in uploadUserLog, and zipping and uploading run on the new thread.
     */
    public void uploadUserLogByParams(Map<String, String> params, final Map<String, String> imFiles, final Map<String, String> bsFiles) {
        if(null==params || params.size() <= 0) {
            return;
        }
        if(mUploadingUserLogState){
            return;
        }

        final String ulType = params.get("ultype");
        final String ulUrl = params.get("ulurl");
        final String dlUrl = params.get("dlurl");
        final String rpUrl = params.get("rpurl");

        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadUserLog(ulType, ulUrl, dlUrl, rpUrl, imFiles, bsFiles);
            }
        }).start();
    }
    public void uploadUserLog(String ulType, final String ulUrl, final String dlUrl, final String rpUrl, Map<String, String> imFiles, Map<String, String> bsFiles) {
        // The once-a-minute limit is checked before the lock. mUploadUserLogTime changes only when
        // an upload actually starts, so refused calls do not push the window forward.
        long diff = Math.abs(System.currentTimeMillis() - mUploadUserLogTime);
        if(diff < 60 * 1000) {
            return; //每分钟最多上报一次
        }
        synchronized (this) {
            if(mUploadingUserLogState){
                return;
            }
            mUploadingUserLogState = true;
            mUploadUserLogTime = System.currentTimeMillis();
        }
        int ret = 0;
        if(null==ulType || ulType.isEmpty()) {
            ulType = "s3";
        }
        // A missing type defaults to "s3", and any other type clears the flag and uploads nothing.
        // A start error also clears the flag. After a successful start the flag stays set until
        // the upload listener clears it.
        if(ulType.contentEquals("s3")) {
            ret = this.uploadUserLogToS3(this.zipUserLog(imFiles, bsFiles), ulUrl, dlUrl, rpUrl);
        } else {
            mUploadingUserLogState = false;
        }

        if(0!=ret) {
            mUploadingUserLogState = false;
        }
    }
    /**
     * Returns -1 without a zip file. Otherwise a non-zero start code from the uploader is shifted
     * by -10000, so -3 becomes -10003. Only a completed upload is reported to rpUrl; a failed
     * upload is just logged.
     */
    public int uploadUserLogToS3(String zipFile, final String ulUrl, final String dlUrl, final String rpUrl) {
        if(null==zipFile||zipFile.isEmpty()) {
            return -1;
        }
        final long startedAt = System.currentTimeMillis();
        int ret = IMUploaderHelper.uploadUserLogToAS3(zipFile, new IMUploadListener() {
            @Override
            public void onIMUploadProgress(IMUploaderContext context) {

            }

            @Override
            public void onIMUploadSuccessed(IMUploaderContext context) {
                // The upload counts as successful only if the context is valid and the token data
                // holds a non-empty fdl. The report then sends ecode 0 or -1, with rcode fixed at
                // 200.
                boolean isSuccessed = true;
                mUploadingUserLogState = false;
                String fdl = null;
                if(null==context || true==context.invalid()) {
                    isSuccessed = false;
                } else {
                    IMUploadTokenModel uploadtokenModel = context.mUploadModel;
                    IMUploadTokenModel.IMUploadTokenDataModel uploadTokenData = null;
                    if(null!=uploadtokenModel && null!=(uploadTokenData=uploadtokenModel.data)) {
                        fdl = uploadTokenData.fdl;
                    }
                    if(null==fdl || fdl.isEmpty()) {
                        isSuccessed = false;
                    }
                }
                long diff = System.currentTimeMillis() - startedAt;
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_RESPONSE(" + isSuccessed + ") ULDELAY(" + diff + ") RPURL(" + rpUrl + ") DLURL(" + fdl + ")");
                reportUploadUserLog((isSuccessed==true?0:-1), 200, rpUrl, fdl, diff);
            }

            @Override
            public void onIMUploadFailed(IMUploaderContext context, int errorCode, String errorMsg, int responseCode, String responseMsg) {
                mUploadingUserLogState = false;
                long diff = System.currentTimeMillis() - startedAt;
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_FAILED ECODE(" + errorCode + ") RCODE(" + responseCode + ") ULDELAY(" + diff + ") EMSG(" + errorMsg + ") RMSG(" + responseMsg + ") RPURL(" + rpUrl + ")");
            }
        });
        if(ret!=0) {
            return ret-10000;
        }
        return 0;
    }
    /**
     * Always returns 0 and does nothing without rpUrl. The common parameters carry ecode, rcode,
     * dlUrl and ulDelay, where a null dlUrl is sent as "null". One log line records whether the
     * POST was queued, and the callbacks log the server's answer.
     */
    public int reportUploadUserLog(int ecode, int rcode, final String rpUrl, final String dlUrl, final long diff) {
        if(null==rpUrl||rpUrl.isEmpty()) {
            return 0;
        }
        Map<String, String> params = this.getHttpCommonParams();
        params.put("ecode", ecode + "");
        params.put("rcode", rcode + "");
        params.put("dlUrl", dlUrl + "");
        params.put("ulDelay", diff + "");
        boolean requested = IMHttpHelper.easyPOST(rpUrl, params, new IMHttpClient.CMHttpEventListener(){
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse rsp) {
                int errCode = (rsp!=null?rsp.mErrorCode:0);
                int rspCode = (null==rsp?0:rsp.mResponseCode);
                String rspMsg = (null==rsp?"":rsp.mResponseMessage);
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_FAILED ECODE(" + errCode + ") RCODE(" + rspCode + ") ULDELAY(" + diff + ") RPURL(" + rpUrl + ") DLURL(" + dlUrl + ") RMSG(" + rspMsg + ")");
            }
            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse rsp) {
                int errCode = (rsp!=null?rsp.mErrorCode:0);
                int rspCode = (null==rsp?0:rsp.mResponseCode);
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_RESPONSE ECODE(" + errCode + ") RCODE(" + rspCode + ") ULDELAY(" + diff + ") RPURL(" + rpUrl + ") DLURL(" + dlUrl + ")");
            }
        });
        IMCore.writeLogContent(true, "IM_USER_LOG_REPORTING(" + requested + ") ECODE(" + ecode + ") RCODE(" + rcode + ") ULDELAY(" + diff + ") RPURL(" + rpUrl + ") DLURL(" + dlUrl + ")");
        return 0;
    }
}
