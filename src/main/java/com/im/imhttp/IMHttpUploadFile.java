/*
 * Streams one local file as a single multipart/form-data part to an OutputStream in time-limited
 * steps, reporting begin, progress, failure, success and cancel to a listener. Callers set the
 * field names with initialize and call refresh with the boundary to build the part header and
 * total size. They then call beginTransmit to open the file, call transmit repeatedly until
 * isTransmitEnded, and finally call endTransmit. mTransmitOffset counts bytes sent across the
 * whole part (header first, then file bytes, then a closing CRLF), so that single counter tells
 * each step where to resume.
 */
package com.im.imhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IMHttpUploadFile {


    public long mUsedTime; //上传耗时，用于记录最后一次调用的开始到结束
    public long mFailedTime; //上传失败时间，用于记录最后一次调用的失败时刻
    public long mSuccessedTime; //上传成功时间，用于记录最后一次调用的成功时刻
    public long mCanceledTime; //上传取消时间，用于记录最后一次调用的取消时刻

    /*
     * 数据读取监听器
     *
     */
    public interface CMHttpUploadFileListener {

        /*
         * 上传开始
         *
         */
        void onCMHttpUploadFileBegan(IMHttpUploadFile upload);

        /*
         * 上传进度
         *
         */
        void onCMHttpUploadFileProgress(IMHttpUploadFile upload, int offset, int total, long used);

        /*
         * 上传失败
         *
         */
        void onCMHttpUploadFileFailed(IMHttpUploadFile upload, int errorno, long used);

        /*
         * 上传成功
         *
         */
        void onCMHttpUploadFileSuccessed(IMHttpUploadFile upload, long used);

        /*
         * 上传取消
         *
         */
        void onCMHttpUploadFileCanceled(IMHttpUploadFile upload, long used);

    }

    public String mVarType;
    public String mVarName;
    public String mLocalFileName;
    public String mRemoteFileName;

    public long mFileSize;
    public byte[] mRequestHeader;
    /**
     * Total bytes of the part: header length plus file size plus 2 for the trailing CRLF, set by
     * refresh; beginTransmit refuses to start while it is zero.
     */
    public long mBlockSize;
    public long mTransmitOffset; //实际上就是发送了多少

    public long getBlockSize(){
        return mBlockSize;
    }

    public long getFileSize(){
        return mFileSize;
    }

    public long getTransmitOffset(){
        return mTransmitOffset;
    }

    public String getLocalFileName(){
        return mLocalFileName;
    }

    public String getRemoteFileName(){
        return  mRemoteFileName;
    }

    {
        // A new object has both file names null, so isInvalid stays true until initialize
        // succeeds.
        mVarType = "file";
        mVarName = "filename";
        mLocalFileName = null;
        mRemoteFileName = null;

        mFileSize = 0;
        mRequestHeader = null;
        mBlockSize = 0;
        mTransmitOffset = 0;
    }

    public IMHttpUploadFile(){}

    public int initialize(String localFileName, String remoteFileName){
        return initialize("filename", localFileName, remoteFileName);
    }

    public int initialize(String varName, String localFileName, String remoteFileName){
        return initialize("file", varName, localFileName, remoteFileName);
    }

    /**
     * Checks arguments in order and returns -1 to -4 for the first null or empty one, leaving
     * every field unchanged; it returns 0 after storing all four. The shorter overloads default
     * the type to "file" and the name to "filename".
     */
    public int initialize(String varType, String varName, String localFileName, String remoteFileName) {
        if (varType == null || varType.isEmpty()) {
            return -1;
        }
        if (varName == null || varName.isEmpty()) {
            return -2;
        }
        if (localFileName == null || localFileName.isEmpty()) {
            return -3;
        }
        if (remoteFileName == null || remoteFileName.isEmpty()) {
            return -4;
        }

        mVarType = varType;
        mVarName = varName;
        mLocalFileName = localFileName;
        mRemoteFileName = remoteFileName;
        return 0;
    }

    public CMHttpUploadFileListener mListener;

    public FileInputStream mFileStream;
    public byte[] mTempBuffer;
    public long mBeginTime;

    public boolean isInvalid() {
        if (mVarType == null || mVarType.isEmpty()) { // 文件类型错误
            return true;
        }
        if (mVarName == null || mVarName.isEmpty()) { // 变量名称错误
            return true;
        }
        if (mLocalFileName == null || mLocalFileName.isEmpty()) { // 本地文件名称错误
            return true;
        }
        if (mRemoteFileName == null || mRemoteFileName.isEmpty()) { // 远程文件名称错误
            return true;
        }

        return false;
    }

    public boolean refresh(String httpRequestBoundary){
        if(httpRequestBoundary == null || httpRequestBoundary.isEmpty()){
            return false;
        }
        if(isInvalid()){
            return false;
        }
        File file = new File(mLocalFileName);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        // The size captured here must still match the file when beginTransmit runs, or that call
        // fails.
        mFileSize = file.length();
        StringBuilder http_request_block = new StringBuilder();
        // With boundary B, the defaults and remote name x.jpg, this builds --B and CRLF, then
        // Content-Disposition:form-data; name="file"; filename="x.jpg" and CRLF, then the content
        // type and a blank line; mVarType becomes the name value and mVarName the attribute name.
        http_request_block.append("--" + httpRequestBoundary + "\r\n");
        http_request_block.append("Content-Disposition:form-data; ");
        http_request_block.append("name=\"" + mVarType + "\"; ");
        http_request_block.append(mVarName + "=\"" + mRemoteFileName + "\"\r\n");
        http_request_block.append("Content-Type: application/octet-stream\r\n\r\n");
        try {
            mRequestHeader = http_request_block.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        } catch(Throwable th) {
            th.printStackTrace();
        }
        if(mRequestHeader == null || mRequestHeader.length <= 0){
            return false;
        }
        // Example: a 120-byte header and a 100000-byte file give 100122; the file phase ends at
        // offset 100120, and the CRLF brings it to 100122.
        mBlockSize = mRequestHeader.length;
        mBlockSize += mFileSize;
        mBlockSize += 2;
        return true;
    }

    public boolean isTransmitBegan() {

        if (mFileStream == null) {
            return false;
        }
        if (mTempBuffer == null) {
            return false;
        }
        return true;
    }

    public boolean isTransmitEnded() {
        if (mTransmitOffset >= mBlockSize) {
            return true;
        }
        return false;
    }

    /*
     * 开始读取数据
     *
     */
    public boolean beginTransmit(CMHttpUploadFileListener listener) {
        if (isInvalid()) { return false; }
        if (mBlockSize <= 0) { return false; }
        // An open stream means a transmission is already running; endTransmit clears it, so the
        // part can be sent again from offset 0.
        if (mFileStream != null) { return false; }
        mTransmitOffset = 0;
        File file = new File(mLocalFileName);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        if (mFileSize != file.length()) {
            return false;
        }
        try {
            mFileStream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        if (mFileStream == null){
            return false;
        }

        // One 64 KiB buffer is reused for every read; isTransmitBegan requires both it and the
        // stream.
        mTempBuffer = new byte[64 * 1024];
        mListener = listener;
        triggerBegan();
        return true;
    }

    /*
     * 发送头
     *
     */
    private int transmitHeader(OutputStream stream) {
        // Once the offset has reached the header length, later transmit calls skip straight to the
        // file data.
        if(mRequestHeader.length - mTransmitOffset <= 0){
            return 0;
        }
        try {
            // Writes whatever part of the header the offset has not yet covered; one successful
            // write moves the offset to the header's end.
            stream.write(mRequestHeader, (int)mTransmitOffset,
                    (int)(mRequestHeader.length - mTransmitOffset));
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            return triggerFailed(-100);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return triggerFailed(-101);
        }
        catch(Throwable th)
        {
            th.printStackTrace();
            return triggerFailed(-102);
        }
        mTransmitOffset += (mRequestHeader.length - mTransmitOffset);
        triggerProcess();
        return 0;
    }

    /*
     * 读取数据
     *
     */
    private int transmitFile(OutputStream stream) {
        // Sends file data for about 333 ms per call, so the caller regains control between slices;
        // the time is checked only before each read, so one slow read or write can stretch a
        // slice.
        long endtime = System.currentTimeMillis() + 333; //减少每次的停顿时间
        while (mTransmitOffset < (mBlockSize - 2) && System.currentTimeMillis() < endtime ) { //每次最长读取333毫秒
            int size = 0;
            try {
                size = mFileStream.read(mTempBuffer);
            } catch (IOException ex) {
                ex.printStackTrace();
                return triggerFailed(-200);
            } catch (Exception ex) {
                ex.printStackTrace();
                return triggerFailed(-201);
            } catch (Throwable th) {
                th.printStackTrace();
                return triggerFailed(-202);
            }
            // read returns -1 at end of file; reaching it before the size measured by refresh has
            // been sent makes the upload fail with -203.
            if (size < 0) {
                return triggerFailed(-203);
            }
            if (size == 0) {
                continue; //继续读
            }
            try {
                stream.write(mTempBuffer, 0, size);
            } catch (IOException ex) {
                ex.printStackTrace();
                return triggerFailed(-204);
            } catch (Exception ex) {
                ex.printStackTrace();
                return triggerFailed(-205);
            } catch (Throwable th) {
                th.printStackTrace();
                return triggerFailed(-206);
            }
            mTransmitOffset += size;
            triggerProcess();
        }
        return 0;
    }

    /*
     * 发送结束
     *
     */
    public int transmitEnd(OutputStream stream) {
        if (mTransmitOffset >= mBlockSize) {
            return 0;  //已经结束
        }
        // The CRLF is written only when the offset sits within the last two bytes of the block,
        // that is, after the whole header and file have been sent.
        if (mTransmitOffset < (mBlockSize - 2)) {
            return 0; //读取未结束
        }
        try {
            stream.write(new byte[]{0x0D, 0x0A});
        } catch (IOException ex) {
            ex.printStackTrace();
            return triggerFailed(-30);
        } catch (Exception ex) {
            ex.printStackTrace();
            return triggerFailed(-31);
        } catch (Throwable th) {
            th.printStackTrace();
            return triggerFailed(-32);
        }
        mTransmitOffset += 2;
        triggerProcess();
        return 0;
    }

    /*
     * 结束读取数据
     *
     */
    public void endTransmit() {
        mTempBuffer = null;
        if (mFileStream != null) {
            try {
                mFileStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            mFileStream = null;

            //检查传输状态
            if (!isTransmitEnded() && 0 == mFailedTime) { //强制取消
                triggerCanceled();
            }
        }
    }

    /*
     * 传输进度
     *
     */
    public int transmit(OutputStream stream) {
        // Returns 0 while in progress or when done, and -3 without any event if beginTransmit has
        // not succeeded. Otherwise it returns the negative code passed to triggerFailed: -1 and -2
        // here, -100s for the header, -200s for file data and -30s for the CRLF.
        if (stream == null) {
            return triggerFailed(-1);
        }
        if (isInvalid()) {
            return triggerFailed(-2);
        }
        if (!isTransmitBegan()) {
            return -3; //文件未打开
        }
        if (isTransmitEnded()) {
            return 0; //传输已经结束
        }
        //发送头部
        int result = transmitHeader(stream);
        if (result != 0) {
            return result;
        }
        //发送文件
        result = transmitFile(stream);
        if (result != 0) {
            return result;
        }
        //发送结束
        result = transmitEnd(stream);
        if (result != 0) {
            return result;
        }
        // After success the offset has reached the block size, so later transmit calls return 0
        // early and the success event fires once.
        if (isTransmitEnded()) {
            triggerSuccessed();
        }
        return 0;
    }

    /*
     * 触发事件 - 进度
     *
     */
    private void triggerProcess() {
        // Reports the offset and block size cast to int, with the time measured from triggerBegan.
        long usedtime = (System.currentTimeMillis() - mBeginTime);
        if (mListener != null) {
            mListener.onCMHttpUploadFileProgress(this,
                    (int) mTransmitOffset, (int) mBlockSize, usedtime);
        }

    }

    /*
     * 触发事件 - 开始
     *
     */
    private void triggerBegan() {
        mBeginTime = System.currentTimeMillis();
        mFailedTime = 0;
        mSuccessedTime = 0;
        mCanceledTime = 0;
        mUsedTime = 0;
        if (mListener != null) {
            mListener.onCMHttpUploadFileBegan(this);
        }
    }

    /*
     * 触发事件 - 失败
     *
     */
    private int triggerFailed(int errorno) {
        // Records the failure time, which endTransmit uses to tell a failure from a cancel, and
        // returns the code so callers can pass it straight back.
        mFailedTime = System.currentTimeMillis();
        mUsedTime = (mFailedTime - mBeginTime);
        if (mListener != null) {
            mListener.onCMHttpUploadFileFailed(this, errorno, mUsedTime);
        }
        return errorno;
    }

    /*
     * 触发事件 - 成功
     *
     */
    private void triggerSuccessed() {
        mSuccessedTime = System.currentTimeMillis();
        mUsedTime = (mSuccessedTime - mBeginTime);
        if (mListener != null) {
            mListener.onCMHttpUploadFileSuccessed(this, mUsedTime);
        }
    }

    /*
     * 触发事件 - 取消
     *
     */
    private void triggerCanceled() {
        if (0 != mBeginTime) {
            mCanceledTime = System.currentTimeMillis();
            mUsedTime = (mCanceledTime - mBeginTime);
        }
        if (mListener != null) {
            mListener.onCMHttpUploadFileCanceled(this, mUsedTime);
        }
    }
}
