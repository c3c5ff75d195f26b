/*
 * Runs HTTP requests asynchronously through a lazily created singleton that owns three thread
 * pools: get() and post() queue on the logic pool, upload() on the upload pool and download() on
 * the download pool. Each public entry point checks the request, then pushes it with an executor
 * that, when the pool runs it, attaches the listener to the task and calls the matching perform
 * method. Each perform method creates a response if none was given, stamps the request time, opens
 * a connection, runs the transfer and releases the connection on every path after it is created.
 * The outcome reaches the caller through the listener's success or failure callback, after which
 * the response's output stream is closed.
 */
package com.im.imhttp;

/**************************************************************************
  * HTTP客户端
 *************************************************************************/
public class IMHttpClient
{
    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building a
     * client; the volatile field makes the finished instance visible to other threads.
     */
    public static IMHttpClient getInstance()
    {
        if (null == singleton) {
            synchronized (IMHttpClient.class) {
                if (null == singleton) {
                    singleton = new IMHttpClient();
                }
            }
        }

        return singleton;
    }

    /**************************************************************************
     *                                                                        *
     *                               事件处理                                 *
     *                                                                        *
     *************************************************************************/

    @SuppressWarnings("all")
    public static interface CMHttpEventListener
    {
        /**
         * Invoked from inside the executor the pool runs, after mResponseTimestamp is set; the
         * response's output stream is closed as soon as this returns.
         */
        void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response);
        /**
         * mErrorCode holds the connection's nonzero result and mErrorMsg a fixed text for the
         * stage; the output stream is closed after this returns.
         */
        void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response);
    }



    /**************************************************************************
     *                                                                        *
     *                               HTTP交互请求                             *
     *                                                                        *
     *************************************************************************/

    private int performGETTask(IMHttpThreadPool.CMHttpThreadTask task)
    {
        // A task without a request is dropped with no callback, and the -1 is discarded by the
        // executor that called this method.
        if (null == task || null == task.mRequest) {
            return -1;
        }

        // get() and post() may be given a null response, as the easy helpers do, so one is created
        // here for the listener to receive.
        if (null == task.mResponse) {
            task.mResponse = new IMHttpResponse();
        }

        // Stamped before connecting so that, together with mResponseTimestamp set in the
        // callbacks, it spans the whole exchange.
        task.mRequest.mRequestTimestamp = System.currentTimeMillis();

        int result = 0;

        // 初始化
        IMHttpConnection connection = new IMHttpConnection();
        // A nonzero result from initialize becomes the response's error code; the connection is
        // released before the callback runs.
        if ((result = connection.initialize(task.mRequest)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE GET ERROR");
            // The return codes mark the stage: -10 for setup, -20 for the transfer and 0 for
            // success.
            return -10;
        }

        // 执行
        if ((result = connection.performGET(task.mRequest, task.mResponse)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE GET ERROR");
            return -20;
        }

        // Released before the success callback as well, so the connection is freed whatever the
        // listener then does or throws.
        connection.release();

        callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
        return 0;
    }

    /**
     * Same flow as the GET task, but the body goes out through performPOST with a null upload
     * listener.
     */
    private int performPOSTTask(IMHttpThreadPool.CMHttpThreadTask task)
    {
        if (null == task || null == task.mRequest) {
            return -1;
        }

        if (null == task.mResponse) {
            task.mResponse = new IMHttpResponse();
        }

        task.mRequest.mRequestTimestamp = System.currentTimeMillis();

        int result = 0;

        // 初始化
        IMHttpConnection connection = new IMHttpConnection();
        if ((result = connection.initialize(task.mRequest)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE POST ERROR");
            return -10;
        }

        // 执行
        if ((result = connection.performPOST(task.mRequest, task.mResponse, null)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION PERFORM POST ERROR");
            return -20;
        }

        connection.release();

        callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
        return 0;
    }

    /**
     * Differs from the POST task only in handing the task's upload listener to performPOST;
     * upload() sets that listener on the task just before this runs.
     */
    private int performUploadTask(IMHttpThreadPool.CMHttpThreadTask task)
    {
        if (null == task || null == task.mRequest) {
            return -1;
        }

        if (null == task.mResponse) {
            task.mResponse = new IMHttpResponse();
        }

        task.mRequest.mRequestTimestamp = System.currentTimeMillis();

        int result = 0;

        // 初始化
        IMHttpConnection connection = new IMHttpConnection();
        if ((result = connection.initialize(task.mRequest)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE UPLOAD ERROR");
            return -10;
        }

        // 执行
        if ((result = connection.performPOST(task.mRequest, task.mResponse, task.mUploadListener)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE UPLOAD ERROR");
            return -20;
        }

        connection.release();

        callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
        return 0;
    }

    /**
     * Same flow as the GET task with performDownload as the transfer step, run on the download
     * pool.
     */
    private int performDownloadTask(IMHttpThreadPool.CMHttpThreadTask task)
    {
        if (null == task || null == task.mRequest) {
            return -1;
        }

        if (null == task.mResponse) {
            task.mResponse = new IMHttpResponse();
        }

        task.mRequest.mRequestTimestamp = System.currentTimeMillis();

        int result = 0;

        // 初始化
        IMHttpConnection connection = new IMHttpConnection();
        if ((result = connection.initialize(task.mRequest)) != 0) {
            // Setup failures also record their code in the request's monitor data before the
            // callback.
            task.mRequest.mMonitorData.ecode = result;
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE GET ERROR");
            return -10;
        }

        // 执行
        if ((result = connection.performDownload(task.mRequest, task.mResponse)) != 0) {
            connection.release();
            callbackEventFailed(task.mEventListener, task.mRequest, task.mResponse, result, "CMHTTP CONNECTION INITIALIZE GET ERROR");
            return -20;
        }

        connection.release();

        callbackEventSuccessed(task.mEventListener, task.mRequest, task.mResponse);
        return 0;
    }

    /**
     * response must be non-null; each perform method ensures that. With no listener or request the
     * timestamp and error fields are left as they were, but the output stream is still closed.
     */
    private void callbackEventFailed(CMHttpEventListener listener, IMHttpRequest request, IMHttpResponse response, int errorCode, String errorMsg)
    {
        if (null == listener || null == request) {
            response.closeOutputStream();
            return;
        }

        response.mResponseTimestamp = System.currentTimeMillis();
        response.mErrorCode = errorCode;
        response.mErrorMsg = errorMsg;

        listener.onCMHttpEventFailed(request, response);

        // Closing after the callback leaves the stream open for the listener while it handles the
        // result.
        response.closeOutputStream();
    }

    private void callbackEventSuccessed(CMHttpEventListener listener, IMHttpRequest request, IMHttpResponse response)
    {
        if (null == listener || null == request) {
            response.closeOutputStream();
            return;
        }

        response.mResponseTimestamp = System.currentTimeMillis();

        listener.onCMHttpEventSuccessed(request, response);

        response.closeOutputStream();
    }

    /**
     * Returns 0 once queued, -1 for a null or invalid request and -2 when the logic pool refuses
     * the task; transfer errors arrive later through the listener.
     */
    public int get(IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener listener)
    {
        if (null == request || request.isInvalid()) {
            return -1;
        }

        if (!mLogicThreadPool.pushTask(request, response, new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
            @Override
            public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
                if (null == task) {
                    return;
                }

                // The listener reaches the task through the captured final parameter and is set
                // when the pool runs the task, not when it is pushed.
                task.mEventListener = listener;

                performGETTask(task);
            }
        })) {
            return -2;
        }

        return 0;
    }

    public int post(IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener listener)
    {
        if (null == request || request.isInvalid()) {
            return -1;
        }

        if (!mLogicThreadPool.pushTask(request, response, new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
            @Override
            public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
                if (null == task) {
                    return;
                }

                task.mEventListener = listener;

                performPOSTTask(task);
            }
        })) {
            return -2;
        }

        return 0;
    }

    /**
     * Uses the separate upload pool, so uploads do not occupy threads of the pool serving get()
     * and post(); the upload listener is captured the same way as the event listener.
     */
    public int upload(IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener listener, final IMHttpUploadFile.CMHttpUploadFileListener uploadListener)
    {
        if (null == request || request.isInvalid()) {
            return -1;
        }

        if (!mUploadThreadPool.pushTask(request, response, new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
            @Override
            public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
                if (null == task) {
                    return;
                }

                task.mEventListener = listener;
                task.mUploadListener = uploadListener;

                performUploadTask(task);
            }
        })) {
            return -2;
        }

        return 0;
    }

    /**
     * Returns the same codes as get() but queues on the download pool.
     */
    public int download(IMHttpRequest request, IMHttpResponse response, final CMHttpEventListener listener)
    {
        if (null == request || request.isInvalid()) {
            return -1;
        }

        if (!mDownloadThredPool.pushTask(request, response, new IMHttpThreadPool.CMHttpThreadTaskExecutor() {
            @Override
            public void onCMHttpExecuteTask(IMHttpThreadPool.CMHttpThreadTask task) {
                if (null == task) {
                    return;
                }

                task.mEventListener = listener;

                performDownloadTask(task);
            }
        })) {
            return -2;
        }

        return 0;
    }



    /**************************************************************************
     *                                                                        *
     *                                 线程                                   *
     *                                                                        *
     *************************************************************************/

    public IMHttpThreadPool mUploadThreadPool = new IMHttpThreadPool(0, 4);
    /**
     * Downloads have their own pool, apart from the upload and logic pools.
     */
    public IMHttpThreadPool mDownloadThredPool = new IMHttpThreadPool(2, 4);
    /**
     * Shared by get() and post().
     */
    public IMHttpThreadPool mLogicThreadPool = new IMHttpThreadPool(2, 4);



    /**************************************************************************
     *                                                                        *
     *                                 变量                                   *
     *                                                                        *
     *************************************************************************/

    public static volatile IMHttpClient singleton = null;

}
