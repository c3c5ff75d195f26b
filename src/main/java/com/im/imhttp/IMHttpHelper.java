/*
 * Static helpers around the client: a soft reference to the Android Application, a listener that
 * supplies common parameters, lowercase 32-character hex MD5 digests of byte arrays, UTF-8 strings
 * and files, and easy* shortcuts. Each shortcut checks its arguments, builds an IMHttpRequest from
 * the given config and URL, adds any parameters and hands it to the IMHttpClient singleton. It
 * returns true once the request is queued; the request's own outcome arrives later through the
 * listener.
 */
package com.im.imhttp;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/******************************************************************************************************************
 * HTTP的辅助类
 *****************************************************************************************************************/
public class IMHttpHelper
{
    /**************************************************************************
     *                                                                        *
     *                                 公共参数                               *
     *                                                                        *
     *************************************************************************/

    public static interface CMHttpCommonParamListener
    {
        /**
         * May return null; getCommonParams passes the result straight through.
         */
        Map<String, String> getCMHttpCommonParams();
    }

    /**
     * Held softly, so once the reference is cleared getApplication returns null, just as it does
     * before setApplication is called.
     */
    public static SoftReference<Application> mApp;
    public static CMHttpCommonParamListener mCommonParamListener;

    public static void setApplication(Application app)
    {
        mApp = new SoftReference<Application>(app);
    }

    public static Application getApplication()
    {
        if (null == mApp) {
            return null;
        }

        return mApp.get();
    }

    public static void setCommonParamListener(CMHttpCommonParamListener listener)
    {
        // Replaces any earlier listener; passing null makes getCommonParams return null.
        mCommonParamListener = listener;
    }

    public static Map<String, String> getCommonParams()
    {
        if (null == mCommonParamListener) {
            return null;
        }

        return mCommonParamListener.getCMHttpCommonParams();
    }



    /**************************************************************************
     *                                                                        *
     *                               文件MD5                                 *
     *                                                                        *
     *************************************************************************/

    public static String getBytesMD5(byte[] bytes)
    {
        // Null or empty input yields null rather than the digest of zero bytes.
        if (null == bytes || bytes.length <= 0) {
            return null;
        }

        MessageDigest messageDigest = null;
        byte[] md5Result = null;
        try {
            // If MD5 is unavailable or digest throws, the catch blocks leave messageDigest or
            // md5Result null and the checks below return null.
            messageDigest = MessageDigest.getInstance("MD5");
            md5Result = messageDigest.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == messageDigest) {
            return null;
        }

        if (null == md5Result || md5Result.length <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : md5Result) {
            // Masking with 0xFF turns the signed byte into 0..255, so 0xF0 gives "f0" and not a
            // sign-extended value; one-digit results such as "a" for 0x0A are padded to "0a",
            // keeping 32 characters for the 16-byte digest.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }

            sb.append(hex);
        }

        return sb.toString();
    }

    public static String getStringMD5(String text)
    {
        if (null == text || text.isEmpty()) {
            return null;
        }

        byte[] bytes = null;
        try {
            // Encoded as UTF-8 so the same text gives the same digest whatever the platform's
            // default charset.
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == bytes || bytes.length <= 0) {
            return null;
        }

        return getBytesMD5(bytes);
    }

    public static String getFileMD5(String filepath)
    {
        if (null == filepath || filepath.isEmpty()) {
            return null;
        }

        File file = new File(filepath);
        // Missing paths, directories and zero-length files all return null, so a null result does
        // not tell which case occurred.
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        if (file.length() <= 0) {
            return null;
        }

        // 开始计算
        // 搜寻MD5算法
        MessageDigest messageDigest = null;
        try {
            // A missing MD5 algorithm is caught and leads to a null result before the file is
            // opened.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == messageDigest) {
            return null;
        }

        // 打开文件
        FileInputStream fInput = null;
        try {
            // An open failure is caught and printed, and the null stream makes the method return
            // null.
            fInput = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == fInput) {
            return null;
        }

        // 读缓冲区
        int bufSize = 1024 * 32;
        // The buffer grows with the file: above 256 KiB it is 256 KiB, from 65536 bytes (the test
        // is > 65535) up to exactly 256 KiB it is 64 KiB, and smaller files use 32 KiB; a
        // 100,000-byte file reads in 64 KiB chunks.
        if (file.length() > 1024 * 256) {
            bufSize = 1024 * 256;
        }
        else if (file.length() > 1024 * 64 - 1) {
            bufSize = 1024 * 64;
        }
        byte[] tmpBytes = new byte[bufSize];

        int bytesRead = 0;
        while (bytesRead < file.length()) {
            int bRead = 0;
            try {
                bRead = fInput.read(tmpBytes, 0, bufSize);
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

            // A negative count from read means end of stream and ends the loop.
            if (bRead < 0) {
                break;
            }

            if (bRead == 0) {
                continue;
            }

            bytesRead = bRead;

            messageDigest.update(tmpBytes, 0, bytesRead);
        }

        // 关闭文件
        try {
            // The stream is closed before the digest is finished; a close failure is printed and
            // does not stop the result.
            fInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 生成结果，不足32位时前补0
        String hex = null;
        try {
            // Signum 1 reads the 16 digest bytes as a positive number, and toString(16) drops
            // leading zeros, so a digest whose first byte is 0x00 gives at most 30 digits and the
            // loop pads it back to 32.
            hex = new BigInteger(1, messageDigest.digest()).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return hex;
    }


    /**************************************************************************
     *                                                                        *
     *                               简易接口                                 *
     *                                                                        *
     *************************************************************************/

    // GET请求
    public static boolean easyGET(String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener)
    {
        // The overloads without a config pass null to the full overload.
        return easyGET(null, url, params, listener);
    }

    public static boolean easyGET(IMHttpConfig config, String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener)
    {
        if (null == url || url.isEmpty()) {
            return false;
        }

        IMHttpRequest request = new IMHttpRequest(config);
        // A nonzero result from initialize rejects the call before anything is queued.
        if (0 != request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, url)) {
            return false;
        }

        if (null != params && !params.isEmpty()) {
            if (!request.putParams(params)) {
                return false;
            }
        }

        // The null response lets the client's GET task create one; true only means the logic pool
        // accepted the request.
        if (0 != IMHttpClient.getInstance().get(request, null, listener)) {
            return false;
        }

        return true;
    }

    // POST请求
    public static boolean easyPOST(String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener)
    {
        return easyPOST(null, url, params, listener);
    }

    public static boolean easyPOST(IMHttpConfig config, String url, Map<String, String> params, IMHttpClient.CMHttpEventListener listener)
    {
        if (null == url || url.isEmpty()) {
            return false;
        }

        IMHttpRequest request = new IMHttpRequest(config);
        if (0 != request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url)) {
            return false;
        }

        if (null != params && !params.isEmpty()) {
            if (!request.putParams(params)) {
                return false;
            }
        }

        // Same as easyGET but queued through post(), so the parameters travel in the POST body
        // handling of the connection.
        if (0 != IMHttpClient.getInstance().post(request, null, listener)) {
            return false;
        }

        return true;
    }

    // 文件上传
    public static boolean easyUpload(String url, Map<String, String> params, String fileName, String pathToUpload, IMHttpClient.CMHttpEventListener listener, IMHttpUploadFile.CMHttpUploadFileListener uploadListener)
    {
        // Fills in "file" as the attachment name and "filename" as the file key name.
        return easyUpload(null, url, params, "file", "filename", fileName, pathToUpload, listener, uploadListener);
    }

    public static boolean easyUpload(IMHttpConfig config, String url, Map<String, String> params, String attachmentName, String fileKeyName, String fileName, String pathToUpload, IMHttpClient.CMHttpEventListener listener, IMHttpUploadFile.CMHttpUploadFileListener uploadListener)
    {
        if (null == url || url.isEmpty()) {
            return false;
        }

        if (null == attachmentName || attachmentName.isEmpty()) {
            return false;
        }

        if (null == fileKeyName || fileKeyName.isEmpty()) {
            return false;
        }

        if (null == fileName || fileName.isEmpty()) {
            return false;
        }

        if (null == pathToUpload || pathToUpload.isEmpty()) {
            return false;
        }

        IMHttpRequest request = new IMHttpRequest(config);
        if (0 != request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_POST, url)) {
            return false;
        }

        if (null != params && !params.isEmpty()) {
            if (!request.putParams(params)) {
                return false;
            }
        }

        // The file is attached after the plain parameters; if attaching fails the upload is
        // rejected before anything is queued.
        if (!request.putFile(attachmentName, fileKeyName, fileName, pathToUpload)) {
            return false;
        }

        // Queued on the upload pool; file progress goes to uploadListener and the final result to
        // listener.
        if (0 != IMHttpClient.getInstance().upload(request, null, listener, uploadListener)) {
            return false;
        }

        return true;
    }

    // 简易下载
    public static boolean easyDownload(String url, Map<String, String> params, String filePathToSave, IMHttpClient.CMHttpEventListener listener)
    {
        return easyDownload(null, url, params, filePathToSave, listener);
    }

    public static boolean easyDownload(IMHttpConfig config, String url, Map<String, String> params, String filePathToSave, IMHttpClient.CMHttpEventListener listener)
    {
        if (null == url || url.isEmpty()) {
            return false;
        }

        if (null == filePathToSave || filePathToSave.isEmpty()) {
            return false;
        }

        if (url.isEmpty()) {
            return false;
        }

        IMHttpRequest request = new IMHttpRequest(config);
        if (0 != request.initialize(IMHttpRequest.CMHTTP_REQUEST_METHOD_GET, url)) {
            return false;
        }

        if (null != params && !params.isEmpty()) {
            if (!request.putParams(params)) {
                return false;
            }
        }

        // Sets the receive timeout to 180000 on this request only, before it is queued.
        request.setRecvTimeout(180000);

        IMHttpResponse response = new IMHttpResponse();
        // The response is built here so it can carry the save path; the request is then sent
        // through get() on the logic pool.
        response.mResponseFilePath = filePathToSave;

        if (0 != IMHttpClient.getInstance().get(request, response, listener)) {
            return false;
        }

        return true;
    }

}
