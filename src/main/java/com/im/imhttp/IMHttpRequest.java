/*
 * Describes one outgoing HTTP request and writes its body. A caller builds it with a config, calls
 * initialize with a method index and a URL, then may add params with putParam and files with
 * putFile. For methods other than POST and PUT every param is folded into the URL's query, while
 * for POST and PUT the params stay in mParams. transmit then streams the body to a given
 * OutputStream: POST writes the params, plus multipart file parts and a closing boundary when
 * files are present, and PUT copies exactly one file raw. CMHttpMonitorData is a reused record of
 * timing, address and error details, reset by initialize and logged by show.
 */
package com.im.imhttp;

import android.text.TextUtils;

import com.im.imcore.IMCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IMHttpRequest {
    /**
     * Method indices into CMHTTP_REQUEST_METHODS; initialize accepts only values strictly between
     * NONE and MAX, so 1 to 6.
     */
    public static final int CMHTTP_REQUEST_METHOD_NONE = 0;
    public static final int CMHTTP_REQUEST_METHOD_GET = 1;
    public static final int CMHTTP_REQUEST_METHOD_POST = 2;
    public static final int CMHTTP_REQUEST_METHOD_PUT = 3;
    public static final int CMHTTP_REQUEST_METHOD_DELETE = 4;
    public static final int CMHTTP_REQUEST_METHOD_HEAD = 5;
    public static final int CMHTTP_REQUEST_METHOD_OPTIONS = 6;
    public static final int CMHTTP_REQUEST_METHOD_MAX = 7;

    /**
     * Index 0 is null so NONE maps to no method name; the array length equals
     * CMHTTP_REQUEST_METHOD_MAX.
     */
    public static final String CMHTTP_REQUEST_METHODS[] = new String[] {
            null,
            "GET",
            "POST",
            "PUT",
            "DELETE",
            "HEAD",
            "OPTIONS"
    };

    /**
     * Multipart boundary handed to the params and to each upload file, and written as the closing
     * marker at the end of a POST body that has files.
     */
    public static final String BOUNDARY = "CM_HTTP_CLIENT_BOUNDARY";

    /**
     * Defaults copied into each new request; they already lie inside the ranges the setters clamp
     * to.
     */
    public static final int CMHTTP_CONNECT_TIMEOUT = 10 * 1000;
    public static final int CMHTTP_RECV_TIMEOUT = 15 * 1000;
    public static final int CMHTTP_CACHE_TIMEOUT = 0;

    public String mMethod;
    public URL mUrl;
    /**
     * Holds every param, including those parsed from the URL given to initialize; getParams hides
     * it when empty.
     */
    public IMHttpParams mParams;
    /**
     * Files for the body; POST sends any number as multipart parts, while PUT requires exactly
     * one.
     */
    public List<IMHttpUploadFile> mUploadFiles;
    public int mConnectTimeout;
    public int mRecvTimeout;
    public int mCacheTimeout;
    public long mRequestTimestamp;
    /**
     * One instance for the request's life; refreshMonitorData clears and refills it in place
     * rather than replacing it.
     */
    public final CMHttpMonitorData mMonitorData;
    public IMHttpConfig mHttpConfig;

    /**
     * Step constants mark progress stages, with FINISHED set apart at 100; refreshMonitorData sets
     * step to INIT and initTime, and the other stage and timing fields start at zero after clear.
     */
    public static class CMHttpMonitorData {
        public static final int CMHTTP_MONITOR_DATA_STEP_NONE = 0;
        public static final int CMHTTP_MONITOR_DATA_STEP_INIT = 1;
        public static final int CMHTTP_MONITOR_DATA_STEP_WAITING = 2;
        public static final int CMHTTP_MONITOR_DATA_STEP_PARSING = 3;
        public static final int CMHTTP_MONITOR_DATA_STEP_CONNECTING = 4;
        public static final int CMHTTP_MONITOR_DATA_STEP_REQUESTING = 5;
        public static final int CMHTTP_MONITOR_DATA_STEP_RESPONSING = 6;
        public static final int CMHTTP_MONITOR_DATA_STEP_RECEIVING = 7;
        public static final int CMHTTP_MONITOR_DATA_STEP_FINISHED = 100;

        public String key;
        public int step;
        public String proto;
        public String method;
        public String ip;
        public String host;
        public int port;
        public String path;
        public String params;

        public long ecode;
        public String emsg;

        public long rcode;
        public String rmsg;
        public long contentLength;
        public long receiveLength;
        public long dataCRC32;

        public long initTime;
        public long parseTime;
        public long parseDur;
        public long connectTime;
        public long connectDur;
        public long requestTime;
        public long requestDur;
        public long responseTime;
        public long responseDur;
        public long dataTime;
        public long dataDur;
        public long doneTime;
        public long allDur;

        public Throwable exception;

        /**
         * Replaced with a fresh instance by clear, so a reference taken before a clear no longer
         * tracks this record.
         */
        public IMHttpConnection.CMProxySettings mProxySetting = new IMHttpConnection.CMProxySettings();

        /**
         * Resets what refreshMonitorData refills but leaves step, port and exception as they were;
         * refreshMonitorData sets step and port right afterwards.
         */
        public void clear() {
            key = null;
            proto = null;
            method = null;
            ip = null;
            host = null;
            path = null;
            params = null;

            ecode = 0;
            emsg = null;

            rcode = 0;
            rmsg = null;
            contentLength = 0;
            receiveLength = 0;
            dataCRC32 = 0;

            initTime = 0;
            parseTime = 0;
            parseDur = 0;
            connectTime = 0;
            connectDur = 0;
            requestTime = 0;
            requestDur = 0;
            responseTime = 0;
            responseDur = 0;
            dataTime = 0;
            dataDur = 0;
            doneTime = 0;
            allDur = 0;

            mProxySetting = new IMHttpConnection.CMProxySettings();
        }

        public String getFullUrlNoParams() {
            String fullUrl = proto + "://";
            fullUrl += host;
            // URL.getPort gives -1 when the URL has no explicit port, so that case and port 80 are
            // both left out; an explicit 443 on HTTPS is still printed.
            if (port > 0 && 80 != port) {
                fullUrl += ":";
                fullUrl += port;
            }
            if (!TextUtils.isEmpty(path)) {
                fullUrl += path;
            }
            return fullUrl;
        }

        /**
         * Writes one log line with proxy settings, status codes, stage durations and address; key,
         * step, emsg, byte counts and CRC appear only in toString.
         */
        public void show() {
            String content = "CMHTTP_MONITOR_DATA VPN_STATE(" + mProxySetting.mVPNState + ") HTTP_PROXY(" + mProxySetting.mHttpHost + ":" + mProxySetting.mHttpPort
                    + ") HTTPS_PROXY(" + mProxySetting.mHttpsHost + ":" + mProxySetting.mHttpsPort
                    + ") PROTO(" + proto + ") METHOD(" + method
                    + ") ECODE(" + ecode + ") RCODE(" + rcode + ") RMSG(" + rmsg + ") ALLDUR(" + allDur
                    + ") PARSEDUR(" + parseDur + ") CONNDUR(" + connectDur + ") REQUESTDUR(" + requestDur + ") RESPONSEDUR(" + responseDur + ") DATADUR(" + dataDur
                    + ") HOST(" + host + ") IP(" + ip + ") PORT(" + port + ") PATH(" + path + ") PARAMS(" + params + ")";
            IMCore.writeLogContent(false, content);
            return;
        }

        @Override
        public String toString() {
            return "CMHttpMonitorData{" +
                    "key='" + key + '\'' +
                    ", step=" + step +
                    ", proto='" + proto + '\'' +
                    ", method='" + method + '\'' +
                    ", ip='" + ip + '\'' +
                    ", host='" + host + '\'' +
                    ", port=" + port +
                    ", path='" + path + '\'' +
                    ", params='" + params + '\'' +
                    ", ecode=" + ecode +
                    ", emsg='" + emsg + '\'' +
                    ", rcode=" + rcode +
                    ", rmsg='" + rmsg + '\'' +
                    ", contentLength=" + contentLength +
                    ", receiveLength=" + receiveLength +
                    ", dataCRC32=" + dataCRC32 +
                    ", initTime=" + initTime +
                    ", parseTime=" + parseTime +
                    ", parseDur=" + parseDur +
                    ", connectTime=" + connectTime +
                    ", connectDur=" + connectDur +
                    ", requestTime=" + requestTime +
                    ", requestDur=" + requestDur +
                    ", responseTime=" + responseTime +
                    ", responseDur=" + responseDur +
                    ", dataTime=" + dataTime +
                    ", dataDur=" + dataDur +
                    ", doneTime=" + doneTime +
                    ", allDur=" + allDur +
                    ", mProxySetting=" + mProxySetting +
                    '}';
        }
    }

    /**
     * Does nothing before a URL exists. Otherwise resets the record and seeds it from the request,
     * so calling it again restarts timing from a new initTime.
     */
    private void refreshMonitorData() {
        if (null == mUrl) {
            return;
        }

        mMonitorData.clear();
        mMonitorData.step = CMHttpMonitorData.CMHTTP_MONITOR_DATA_STEP_INIT;
        mMonitorData.initTime = System.currentTimeMillis();
        mMonitorData.method = mMethod;
        mMonitorData.proto = isHttps() ? "HTTPS" : "HTTP";
        mMonitorData.host = mUrl.getHost();
        mMonitorData.port = mUrl.getPort();
        mMonitorData.path = mUrl.getPath();

        // Params are captured as form text even for POST, where they never enter the URL.
        if (null != mParams && !mParams.isEmpty()) {
            mMonitorData.params = mParams.buildFormContent();
        } else {
            mMonitorData.params = null;
        }

        return;
    }

    /**
     * Copies the single upload file raw into os. Returns 0 on success, -1 for no stream, -2 for an
     * invalid request, -3 when not PUT, -4 unless exactly one file, -5 for a null entry, -6 when
     * the file can't be opened, -100 when fewer bytes were sent than expected.
     */
    private int transmitPut(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener) {
        if (null == os) {
            return -1;
        }

        if (isInvalid()) {
            return -2;
        }

        if (!isPutMode()) {
            return -3;
        }

        // PUT sends the raw bytes of one file, so zero or several files are rejected.
        if (1 != mUploadFiles.size()) {
            return -4;
        }

        IMHttpUploadFile uploadFile = mUploadFiles.get(0);
        if (null == uploadFile) {
            return -5;
        }

        FileInputStream inputStream = null;
        try {
            // Open failures of any kind are only printed; the null check below turns them into -6.
            inputStream = new FileInputStream(uploadFile.getLocalFileName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == inputStream) {
            return -6;
        }
        // mFileSize is set from the file's length on disk just before copying.
        uploadFile.mFileSize = new File(uploadFile.getLocalFileName()).length();

        // Copies in 64 KiB chunks and stops at end of file, on any read or write error, or once
        // the count reaches getFileSize(); e.g. a 150 KiB file goes out as 64 + 64 + 22 KiB and
        // the loop ends after the third chunk without another read.
        byte[] buffer = new byte[64 * 1024];
        int transmitDatasSize = 0;
        while (true) {
            try {
                int readSize = inputStream.read(buffer);
                if (readSize < 0) {
                    break;
                }
                if (0 != readSize) {
                    os.write(buffer, 0, readSize);
                    transmitDatasSize += readSize;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }

            if (transmitDatasSize >= uploadFile.getFileSize()) {
                break;
            }
        }

        // Every path that opened the file reaches this close, including a copy that stopped on an
        // error.
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Any shortfall, such as a write error mid-copy, is reported here after the file is
        // closed.
        if (transmitDatasSize < uploadFile.getFileSize()) {
            return -100;
        }

        return 0;
    }

    /**
     * Returns 0 without writing when the method is not POST. Other codes: -1 no stream, -2 invalid
     * request, -101 params failed, -110 to -113 a file part failed, -200 to -202 the closing
     * boundary failed.
     */
    private int transmitPost(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener) {
        if (null == os) {
            return -1;
        }

        if (isInvalid()) {
            return -2;
        }

        if (!isPostMode()) {
            return 0;
        }

        boolean hasUploadFiles = null != mUploadFiles && !mUploadFiles.isEmpty();
        int ret = 0;
        // Without files the params go out with no boundary; with files they are framed with
        // BOUNDARY so they share one multipart body with the file parts.
        if (!hasUploadFiles) {
            ret = mParams.transmit(os, null);
        } else {
            ret = mParams.transmit(os, BOUNDARY);
        }

        if (0 != ret) {
            return -101;
        }

        // A plain param body needs no closing boundary, so it ends here.
        if (!hasUploadFiles) {
            return 0;
        }

        // Files go out in the order they were added. For each, refresh prepares it for BOUNDARY,
        // beginTransmit starts it with the listener, and transmit is called repeatedly until
        // isTransmitEnded; endTransmit follows every successful beginTransmit, also when a chunk
        // fails.
        for (int i = 0; i < mUploadFiles.size(); i++) {
            IMHttpUploadFile uploadFile = mUploadFiles.get(i);
            if (null == uploadFile) {
                return -110;
            }

            if (uploadFile.isInvalid()) {
                return -110;
            }

            if (!uploadFile.refresh(BOUNDARY)) {
                return -111;
            }

            if (!uploadFile.beginTransmit(listener)) {
                return -112;
            }

            while (true) {
                ret = uploadFile.transmit(os);
                if (0 != ret) {
                    uploadFile.endTransmit();
                    return -113;
                }

                if (uploadFile.isTransmitEnded()) {
                    break;
                }
            }

            uploadFile.endTransmit();
        }

        // Closing multipart marker, two dashes before and after BOUNDARY then CRLF, in UTF-8; the
        // code returned shows which kind of exception the write hit.
        byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes(Charset.forName("UTF-8"));
        try {
            os.write(endData);
        } catch (IOException e) {
            e.printStackTrace();
            return -200;
        } catch (Exception e) {
            e.printStackTrace();
            return -201;
        } catch (Throwable e) {
            e.printStackTrace();
            return -202;
        }

        return 0;
    }

    /**
     * Starts as GET with empty params and files and default timeouts; a null config falls back to
     * IMHttpConfig.defaultConfig(). The URL stays null, so the request remains invalid until
     * initialize succeeds.
     */
    public IMHttpRequest(IMHttpConfig httpConfig) {
        /** 请求参数 */
        mMethod = CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_GET];
        mParams = new IMHttpParams();
        mUploadFiles = new ArrayList<>();
        mConnectTimeout = CMHTTP_CONNECT_TIMEOUT;
        mRecvTimeout = CMHTTP_RECV_TIMEOUT;
        mCacheTimeout = CMHTTP_CACHE_TIMEOUT;
        mMonitorData = new CMHttpMonitorData();

        /** 使用参数中的配置 */
        if (null == httpConfig) {
            mHttpConfig = IMHttpConfig.defaultConfig();
        } else {
            mHttpConfig = httpConfig;
        }
    }

    /**
     * A request needs a method, a URL and a config; initialize relies on this being true to reject
     * a second call.
     */
    public boolean isInvalid() {
        if (null == mMethod || mMethod.isEmpty()) {
            return true;
        }

        if (null == mUrl) {
            return true;
        }

        if (null == mHttpConfig) {
            return true;
        }

        return false;
    }

    /**
     * Reads the scheme through URI, ignoring case; a URL that can't be turned into a URI counts as
     * not HTTPS.
     */
    public boolean isHttps() {
        if (null == mUrl) {
            return false;
        }

        try {
            URI uri = mUrl.toURI();
            if (null == uri) {
                return false;
            }

            return "https".equalsIgnoreCase(uri.getScheme());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Exact, case-sensitive text comparison against the names in CMHTTP_REQUEST_METHODS;
     * isPostMode and isPutMode work the same way.
     */
    public boolean isGetMode() {
        if (null == mMethod || mMethod.isEmpty()) {
            return false;
        }

        return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_GET].contentEquals(mMethod);
    }

    public boolean isPostMode() {
        if (null == mMethod || mMethod.isEmpty()) {
            return false;
        }

        return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_POST].contentEquals(mMethod);
    }

    public boolean isPutMode() {
        if (null == mMethod || mMethod.isEmpty()) {
            return false;
        }

        return CMHTTP_REQUEST_METHODS[CMHTTP_REQUEST_METHOD_PUT].contentEquals(mMethod);
    }

    /**
     * Returns 0 on success; -1 and -2 for a method index outside 1 to 6, -3 for an empty URL, -4
     * when the request is already valid, -10 when the URL can't be parsed or built, -11 when its
     * query params are rejected. Params from the URL's query are moved into mParams while mUrl is
     * still null and mMethod still holds the constructor's GET, so putParam only stores them.
     */
    public int initialize(int method, String url) {
        if (CMHTTP_REQUEST_METHOD_NONE >= method) {
            return -1;
        }
        if (CMHTTP_REQUEST_METHOD_MAX <= method) {
            return -2;
        }
        if (null == url || url.isEmpty()) {
            return -3;
        }

        if (!isInvalid()) {
            return -4;
        }

        IMUrl imUrl = new IMUrl(url);
        if (imUrl.isInvalid()) {
            return -10;
        }

        if (!putParams(imUrl.mParams)) {
            return -11;
        }

        String params = mParams.buildFormContent();
        try {
            String tempUrl = imUrl.getUrl(true, false);
            // Every method but POST and PUT carries the params in the query string. For POST they
            // are written to the body by transmitPost.
            if (CMHTTP_REQUEST_METHOD_POST != method && CMHTTP_REQUEST_METHOD_PUT != method) {
                if (null != params && !params.isEmpty()) {
                    tempUrl += "?";
                    tempUrl += params;
                }
            }
            // A URL that java.net.URL rejects leaves mUrl null, which the check below reports as
            // -10.
            mUrl = new URL(tempUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == mUrl) {
            return -10;
        }

        // The method name is set only after the URL is built, so a failed call leaves the request
        // with no URL and it can be initialized again.
        mMethod = CMHTTP_REQUEST_METHODS[method];
        refreshMonitorData();
        return 0;
    }

    /**
     * Updates only the params text of the monitor record and keeps its timings; fits params added
     * after initialize has run.
     */
    public void refreshMonitorParams() {
        if (null != mParams && !mParams.isEmpty()) {
            mMonitorData.params = mParams.buildFormContent();
        } else {
            mMonitorData.params = null;
        }

        return;
    }

    public URL getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    /**
     * Returns null rather than an empty object when no params are stored.
     */
    public IMHttpParams getParams() {
        if (null != mParams && mParams.isEmpty()) {
            return null;
        }

        return mParams;
    }

    /**
     * Clamps to 5 000 to 60 000; e.g. 3 000 becomes 5 000 and 90 000 becomes 60 000.
     */
    public void setConnectTimeout(int timeout) {
        if (timeout < 5 * 1000) {
            mConnectTimeout = 5 * 1000;
        } else if (timeout > 60 * 1000) {
            mConnectTimeout = 60 * 1000;
        } else {
            mConnectTimeout = timeout;
        }
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    /**
     * Clamps to 5 000 to 300 000, five times the connect setter's upper bound.
     */
    public void setRecvTimeout(int timeout) {
        if (timeout < 5 * 1000) {
            mRecvTimeout = 5 * 1000;
        } else if (timeout > 5 * 60 * 1000) {
            mRecvTimeout = 5 * 60 * 1000;
        } else {
            mRecvTimeout = timeout;
        }
    }

    public int getRecvTimeout() {
        return mRecvTimeout;
    }

    /**
     * Any value under 1 000, negatives included, becomes 0; larger values are kept with no upper
     * bound.
     */
    public void setCacheTimeout(int timeout) {
        if (timeout < 1000) {
            mCacheTimeout = 0;
        } else {
            mCacheTimeout = timeout;
        }
    }

    public int getCacheTimeout() {
        return mCacheTimeout;
    }

    /**
     * Fails if there is no method or the params reject the pair. Once a request other than POST
     * or PUT has its URL, every call rebuilds the query from all stored params, not just the new
     * one. For POST and PUT the param is only stored and later goes into the body.
     */
    public boolean putParam(String name, String value) {
        if (null == mMethod || mMethod.isEmpty()) {
            return false;
        }

        if (!mParams.put(name, value)) {
            return false;
        }

        // Before initialize there is no URL to update, so the param is only stored.
        if (null == mUrl) {
            return true;
        }

        if (isPostMode() || isPutMode()) {
            return true;
        }

        // The current URL is re-parsed on every call; if building the new URL throws, the previous
        // URL stays in place.
        IMUrl imUrl = new IMUrl(mUrl.toString());
        if (imUrl.isInvalid()) {
            return false;
        }

        try {
            String tempUrl = imUrl.getUrl(true, false);
            tempUrl += "?";
            tempUrl += mParams.buildFormContent();
            mUrl = new URL(tempUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == mUrl) {
            return false;
        }

        return true;
    }

    /**
     * A null or empty map counts as success. Entries go through putParam one by one; the first
     * rejection stops the loop and keeps the entries already added.
     */
    public boolean putParams(Map<String, String> params) {
        if (null == params || params.isEmpty()) {
            return true;
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!putParam(entry.getKey(), entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes localFileName first and the name second to IMHttpUploadFile.initialize; a file whose
     * initialize returns nonzero is not added. Nothing here checks the method, so a PUT given a
     * second file fails later in transmit with -4.
     */
    public boolean putFile(String name, String localFileName) {
        IMHttpUploadFile uploadFile = new IMHttpUploadFile();

        int ret = uploadFile.initialize(localFileName, name);
        if (0 != ret) {
            return false;
        }

        mUploadFiles.add(uploadFile);

        return true;
    }

    public boolean putFile(String name, String localFileName, String remoteFileName) {
        IMHttpUploadFile uploadFile = new IMHttpUploadFile();

        // Arguments go to initialize in the order they arrive.
        int ret = uploadFile.initialize(name, localFileName, remoteFileName);
        if (0 != ret) {
            return false;
        }

        mUploadFiles.add(uploadFile);

        return true;
    }

    public boolean putFile(String attachmentName, String fileKeyName, String fileName, String localFileName) {
        IMHttpUploadFile uploadFile = new IMHttpUploadFile();

        // Passes localFileName before fileName, the reverse of this method's own parameter order.
        int ret = uploadFile.initialize(attachmentName, fileKeyName, localFileName, fileName);
        if (0 != ret) {
            return false;
        }

        mUploadFiles.add(uploadFile);

        return true;
    }

    /**
     * Writes the body for POST or PUT into os; any other method returns -1000 without touching the
     * stream. The request must be initialized first, or the helpers return -2.
     */
    public int transmit(OutputStream os, IMHttpUploadFile.CMHttpUploadFileListener listener) {
        if (isPostMode()) {
            return transmitPost(os, listener);
        } else if (isPutMode()) {
            return transmitPut(os, listener);
        } else {
            return -1000;
        }
    }
}
