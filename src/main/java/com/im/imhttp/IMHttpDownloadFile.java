/*
 * Describes one file download, holding its source URL, local name, byte counts and a timestamp for
 * each outcome, and declares the listener that reports its start, progress, success, failure and
 * cancellation. The class only carries data; whatever runs the download fills in these fields and
 * fires the listener's events.
 */
package com.im.imhttp;

/**************************************************************************
  * 下载的文件
 *************************************************************************/
public class IMHttpDownloadFile
{
    /**************************************************************************
     *                                                                        *
     *                                 事件处理器                              *
     *                                                                        *
     *************************************************************************/

    @SuppressWarnings("all")
    public static interface CMHttpDownloadListener
    {
        void onCMHttpDownloadBegan(IMHttpDownloadFile downloadFile);
        /**
         * Reports both the bytes received so far and the total expected, so a listener can derive
         * a fraction such as 512 of 2048 being a quarter done.
         */
        void onCMHttpDownloadProgress(IMHttpDownloadFile downloadFile, int downloadedBytes, int totalBytes);
        void onCMHttpDownloadSuccessed(IMHttpDownloadFile downloadFile);
        /**
         * The error code comes as its own argument ahead of the file record.
         */
        void onCMHttpDownloadFailed(int errorCode, IMHttpDownloadFile downloadFile);
        void onCMHttpDownloadCanceled(IMHttpDownloadFile downloadFile);
    }


    /**************************************************************************
     *                                                                        *
     *                                 变量                                   *
     *                                                                        *
     *************************************************************************/

    public String mRemoteUrl;                       // 下载远程服务器文件的URL
    public String mLocalFileName;                   // 下载到本地存放的文件名
    public long mCompletedBytes;                    // 下载成功的字节数
    public long mTotalBytes;                        // 响应的总字节数
    public long mBeginTime;                         // 下载开始时间
    public long mFailedTime;                        // 下载失败时间
    public long mSuccessedTime;                     // 下载成功时间
    public long mCanceledTime;                      // 取消时间
    public long mUsedTime;                          // 使用时间

}
