/*
 * Carries one upload's parameters, progress and timing, and passes its outcome to an
 * IMUploadListener. Progress is mCompleted bytes out of mFileSize. Six timestamps mark the token
 * query, the whole upload and the data transfer, and the delay getters subtract them, returning 0
 * when a start is unset or an end comes before its start. The callback methods fill in missing end
 * timestamps before notifying the listener, so the delays can be read inside the callback.
 */
package com.im.imlogic.uploader;

public class IMUploaderContext {

    public String mUserID;
    public String mAppID;
    public String mAppKey;
    public String mServiceName;
    public IMUploadTokenModel mUploadModel;
    public String mFileType;
    public String mFileSuffix;

    public String mLocalFileMD5;
    public long mFileSize;
    public long mCompleted;

    public String mLocalFileName;
    public boolean mDeleteOnDone;

    public IMUploadListener mListener;
    public String mTransmitError;

    /**
     * 请求UploadToken的请求时间
     */
    public long mBeginQueryTokenTimestamp;

    /**
     * 结束UploadToken的请求时间
     */
    public long mEndQueryTokenTimestamp;

    /**
     * 开始上传时间
     */
    public long mBeginUploadTimestamp;

    /**
     * 开始上传数据时间
     */
    public long mBeginUploadDataTimestamp;

    /**
     * 结束上传数据时间
     */
    public long mEndUploadDataTimestamp;

    /**
     * 结束上传时间
     */
    public long mEndUploadTimestamp;

    /**
     * mAppKey, mUploadModel and mLocalFileMD5 are not required here; only these six strings must
     * be non-empty.
     */
    public boolean invalid()
    {
        if (null == mUserID || mUserID.isEmpty()) {
            return true;
        }
        if (null == mAppID || mAppID.isEmpty()) {
            return true;
        }
        if (null == mServiceName || mServiceName.isEmpty()) {
            return true;
        }
        if (null == mFileType || mFileType.isEmpty()) {
            return true;
        }
        if (null == mFileSuffix || mFileSuffix.isEmpty()) {
            return true;
        }
        if (null == mLocalFileName || mLocalFileName.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * An invalid context is never complete. Otherwise completion means mCompleted has reached
     * mFileSize, so a zero-size file counts as complete at once.
     */
    public boolean isCompleted()
    {
        if (invalid()) {
            return false;
        }
        if (mCompleted < mFileSize) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the other getters, this starts the clock on its first call when no query start was
     * recorded, so that first call returns about 0.
     */
    public long getNowDelay()
    {
        if (mBeginQueryTokenTimestamp <= 0) {
            mBeginQueryTokenTimestamp = System.currentTimeMillis();
        }
        return System.currentTimeMillis()-mBeginQueryTokenTimestamp;
    }

    public long getFullDelay()
    {
        if (mBeginQueryTokenTimestamp <= 0) {
            return 0;
        }
        // For example, a start of 1000 and an end of 1500 give 500, while an end still at 0 gives
        // 0.
        if (mEndUploadTimestamp < mBeginQueryTokenTimestamp) {
            return 0;
        }
        return mEndUploadTimestamp-mBeginQueryTokenTimestamp;
    }

    public long getQueryTokenDelay()
    {
        if (mBeginQueryTokenTimestamp <= 0) {
            return 0;
        }
        if (mEndQueryTokenTimestamp < mBeginQueryTokenTimestamp) {
            return 0;
        }
        return mEndQueryTokenTimestamp-mBeginQueryTokenTimestamp;
    }

    public long getUploadDelay()
    {
        if (mBeginUploadTimestamp <= 0) {
            return 0;
        }
        if (mEndUploadTimestamp < mBeginUploadTimestamp) {
            return 0;
        }
        return mEndUploadTimestamp-mBeginUploadTimestamp;
    }

    public long getUploadDataDelay()
    {
        if (mBeginUploadDataTimestamp <= 0) {
            return 0;
        }
        if (mEndUploadDataTimestamp < mBeginUploadDataTimestamp) {
            return 0;
        }
        return mEndUploadDataTimestamp-mBeginUploadDataTimestamp;
    }

    /**
     * A missing query end is set to now. A missing upload end is then copied from the query end,
     * which is the earlier query end rather than now when the query had already finished.
     */
    public void callbackFailed(int errorType, String errorDesc, int errorCode, String errorMessage)
    {
        if (mEndQueryTokenTimestamp <= 0) {
            mEndQueryTokenTimestamp = System.currentTimeMillis();
        }
        if (mEndUploadTimestamp <= 0) {
            mEndUploadTimestamp = mEndQueryTokenTimestamp;
        }
        if (null == mListener) {
            return;
        }
        mListener.onIMUploadFailed(this, errorType, errorDesc, errorCode, errorMessage);
    }

    /**
     * Records the upload end only if it is not already set, then notifies the listener if one is
     * attached.
     */
    public void callbackSuccessed()
    {
        if (mEndUploadTimestamp <= 0) {
            mEndUploadTimestamp = System.currentTimeMillis();
        }
        if (null == mListener) {
            return;
        }
        mListener.onIMUploadSuccessed(this);
    }

    public void callbackProgress()
    {
        if (null == mListener) {
            return;
        }
        mListener.onIMUploadProgress(this);
    }

}
