/*
 * Collects the result of one HTTP exchange: status and error fields, expected and received byte
 * counts, and the stream that receives the body. getOutputStream lazily picks the sink, a file
 * when mResponseFilePath is set or an in-memory buffer otherwise, and reuses it until
 * closeOutputStream drops it. The byte, string and JSON getters build on each other and read only
 * a complete in-memory body, returning null otherwise.
 */
package com.im.imhttp;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMHttpResponse {
    public long mResponseTimestamp;
    public int mErrorCode;
    public String mErrorMsg;
    public int mResponseCode;
    public int mContentLength;
    public int mReceivedLength;
    public String mResponseMessage;
    public OutputStream mResponseStream;
    public String mResponseFilePath;

    /**
     * Only 200 and 206 are non-errors; every other code, including other 2xx codes such as 204, is
     * an error.
     */
    public boolean isResponseError() {
        if (HttpURLConnection.HTTP_OK == mResponseCode) {
            return false;
        }

        if (HttpURLConnection.HTTP_PARTIAL == mResponseCode) {
            return false;
        }

        return true;
    }

    /**
     * Status 200 or 206 is required. When a positive content length is known, all of it must be
     * received and a stream must exist; with a length of 0 or below, e.g. -1 for an unknown
     * length, the status alone decides.
     */
    public boolean isResponseSuccessed() {
        if (HttpURLConnection.HTTP_OK == mResponseCode) {

        } else if (HttpURLConnection.HTTP_PARTIAL == mResponseCode) {

        } else {
            return false;
        }

        if (mContentLength > 0) {
            if (mReceivedLength < mContentLength) {
                return false;
            }

            if (null == mResponseStream) {
                return false;
            }
        }

        return true;
    }

    /**
     * On a file open failure nothing is kept and null is returned, so a later call tries the open
     * again.
     */
    public OutputStream getOutputStream() {
        if (null == mResponseStream) {
            if (null != mResponseFilePath && mResponseFilePath.length() > 0) {
                try {
                    mResponseStream = new FileOutputStream(mResponseFilePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (null == mResponseStream) {
                    return null;
                }
            } else {
                mResponseStream = new ByteArrayOutputStream();
            }
        }

        return mResponseStream;
    }

    /**
     * The stream is dropped after closing, so getBytesContent returns null afterwards; read
     * buffered content before calling this.
     */
    public void closeOutputStream() {
        if (null != mResponseStream) {
            try {
                mResponseStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mResponseStream = null;
        }
    }

    /**
     * Returns bytes only when a positive length was fully received into an in-memory buffer; a
     * body of unknown length yields null even when it was buffered.
     */
    public byte[] getBytesContent() {
        if (mContentLength <= 0) {
            return null;
        }

        if (mReceivedLength < mContentLength) {
            return null;
        }

        if (null == mResponseStream) {
            return null;
        }

        // Passes only when the stream's runtime class is exactly ByteArrayOutputStream, so a
        // file-backed response gives null.
        if (!mResponseStream.getClass().isAssignableFrom(ByteArrayOutputStream.class)) {
            return null;
        }

        return ((ByteArrayOutputStream)mResponseStream).toByteArray();
    }

    /**
     * Decodes as UTF-8; empty or missing content gives null, never an empty string.
     */
    public String getStringContent() {
        byte[] bytesContent = getBytesContent();
        if (null == bytesContent || bytesContent.length <= 0) {
            return null;
        }
        try {
            return new String(bytesContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Malformed JSON is printed and yields null, the same as missing content; getResponseJsonArray
     * behaves alike for arrays.
     */
    public JSONObject getResponseJsonObject() {
        String stringContent = getStringContent();
        if (null == stringContent || stringContent.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(stringContent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public JSONArray getResponseJsonArray() {
        String stringContent = getStringContent();
        if (null == stringContent || stringContent.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(stringContent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    @Override
    public String toString() {
        return "CMHttpResponse{" +
                "mResponseTimestamp=" + mResponseTimestamp +
                ", mErrorCode=" + mErrorCode +
                ", mErrorMsg='" + mErrorMsg + '\'' +
                ", mResponseCode=" + mResponseCode +
                ", mContentLength=" + mContentLength +
                ", mReceivedLength=" + mReceivedLength +
                ", mResponseMessage='" + mResponseMessage + '\'' +
                ", mResponseStream=" + mResponseStream +
                ", mResponseFilePath='" + mResponseFilePath + '\'' +
                '}';
    }
}
