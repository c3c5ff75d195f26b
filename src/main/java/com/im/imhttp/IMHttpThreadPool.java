/*
 * Runs HTTP request tasks on worker threads fed from a shared FIFO list that is guarded by its own
 * monitor. pushTask rejects a null or invalid request, appends a task, wakes one waiting worker
 * and may start a new thread. Each worker loops on handle, which pops a task (waiting up to a
 * second) and calls the task's executor on that worker thread. Threads started beyond the minimum
 * are temporary and exit after 10 s without a task, and every worker leaves its loop once mRunning
 * reads false.
 */
package com.im.imhttp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP线程池
 *
 */
public class IMHttpThreadPool {

    /*
     * 任务线程执行器
     *
     */
    public interface CMHttpThreadTaskExecutor {

        /*
         * 执行一个任务
         *
         */
        void onCMHttpExecuteTask(CMHttpThreadTask task);
    }

    /*
     * 任务线程
     *
     */
    public static class CMHttpThreadTask {

        public IMHttpRequest mRequest;
        public IMHttpResponse mResponse;
        public CMHttpThreadTaskExecutor mExecutor;

        public IMHttpClient.CMHttpEventListener mEventListener;
        public IMHttpDownloadFile.CMHttpDownloadListener mDownloadListener;
        public IMHttpUploadFile.CMHttpUploadFileListener mUploadListener;

        public CMHttpThreadTask() {
        }

        public CMHttpThreadTask(IMHttpRequest request, IMHttpResponse response, CMHttpThreadTaskExecutor executor) {
            mRequest = request;
            mResponse = response;
            mExecutor = executor;
        }
    }

    public int mMinActiveThreadTotal;
    public int mMaxActiveThreadTotal;

    /**
     * Counts threads that have been started and have not yet left their run loop, whether busy or
     * idle; pushTask compares it with the queue length.
     */
    public final AtomicInteger mCurActiveThreadTotal = new AtomicInteger(0);
    /**
     * Every worker reads this after each handle call and ends its loop when it is false.
     */
    public final AtomicBoolean mRunning = new AtomicBoolean(true);

    public final List<Thread> mThreads = new ArrayList<>();
    public final List<CMHttpThreadTask> mTasks = new ArrayList<>();

    /*
     * 构造函数
     *
     * 固定的线程数量是1 <= min_total <= max_total <= 8
     */
    public IMHttpThreadPool() {
        mMinActiveThreadTotal = 1;
        mMaxActiveThreadTotal = 4;
    }

    /**
     * Clamps min into 1..4 and max into min..8; for example (0, 20) gives 1 and 8, and (6, 3)
     * gives 4 and 4.
     */
    public IMHttpThreadPool(int min_total, int max_total) {
        if (min_total < 1) {
            mMinActiveThreadTotal = 1;
        } else if (min_total > 4) {
            mMinActiveThreadTotal = 4;
        } else {
            mMinActiveThreadTotal = min_total;
        }
        if (max_total < mMinActiveThreadTotal) {
            mMaxActiveThreadTotal = mMinActiveThreadTotal;
        } else if (max_total > 8) {
            mMaxActiveThreadTotal = 8;
        } else {
            mMaxActiveThreadTotal = max_total;
        }
    }

    private boolean createTaskThread(final boolean temp, final int timeout) {
        //构造线程
        Thread thread = new Thread(new Runnable() {

            // Idle deadline for a temporary thread: zero until the first pass sets it, then pushed
            // forward after each dequeued task.
            private long deadline = 0;

            @Override
            public void run() {
                for (;;) {
                    //临时线程超时检查
                    if (temp) {
                        long now = System.currentTimeMillis();
                        if (0 == deadline) {
                            deadline = now + timeout;
                        } else if (now >= deadline) {
                            // The temporary thread has found no task for timeout ms; because
                            // popTask waits up to 1000 ms, this exit can come about a second after
                            // the deadline.
                            Log.d("IM_THREAD", "TIMEOUT EXITED!");
                            break;
                        }
                    }
                    //处理请求任务
                    if (handle(true)) {
                        deadline = System.currentTimeMillis() + timeout;
                    }
                    //线程是否继续执行
                    if (!mRunning.get()) {
                        Log.d("IM_THREAD", "NORMAL EXITED!");
                        break;
                    }
                }
                // Runs after either break, balancing the increment pushTask made before starting
                // this thread.
                mCurActiveThreadTotal.decrementAndGet();
            }
        });
        thread.setName(temp ? "CMHTTP_THREAD_TEMP" : "CMHTTP_THREAD_RESIDENT");
        thread.start();

        Log.d("IM_THREAD", "STARTED!");
        return true;
    }

    private CMHttpThreadTask popTask(boolean wait) {
        synchronized (mTasks) {
            CMHttpThreadTask task = null;
            if (mTasks.isEmpty()) {
                if (!wait) {
                    return null;
                }
                try {
                    // wait releases the mTasks monitor while blocked, so pushTask can add a task
                    // and notify; it returns after a notify or after 1000 ms.
                    mTasks.wait(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // Checked again because the wait may have ended by timeout, or another worker may have
            // taken the task first.
            if (mTasks.isEmpty()) {
                return null;
            }
            try {
                task = mTasks.remove(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return task;
        }
    }

    /**
     * Returns true whenever a task was dequeued, even one skipped for a null request or executor,
     * so that still renews a temporary thread's deadline.
     */
    private boolean handle(boolean wait) {
        CMHttpThreadTask task = popTask(wait);
        if (task == null) {
            return false;
        }
        if (task.mRequest != null && task.mExecutor != null) {
            task.mExecutor.onCMHttpExecuteTask(task);
        }
        return true;
    }

    public boolean pushTask(IMHttpRequest request, IMHttpResponse response, CMHttpThreadTaskExecutor executor) {
        if (request == null) {
            return false;
        }
        if (request.isInvalid()) {
            return false;
        }

        //放入任务队列
        CMHttpThreadTask task = new CMHttpThreadTask(request, response, executor);
        synchronized (mTasks) {
            //放入任务
            mTasks.add(task);
            mTasks.notify();
            //线程是否超时退出
            boolean temp = mMinActiveThreadTotal <= 0;
            //是否需要创建新线程
            boolean needCreate = false;
            int curActiveThreadTotal = mCurActiveThreadTotal.get();
            int queuedTotal = mTasks.size();
            // A thread is started only when queued tasks outnumber live threads. Below the minimum
            // the new thread is resident; between minimum and maximum it is temporary. With min 1,
            // max 4 and one live thread, a second queued task starts a temporary thread; at 4 live
            // threads, tasks just wait in the list.
            if (queuedTotal > curActiveThreadTotal) {
                if (curActiveThreadTotal <= 0 || curActiveThreadTotal < mMinActiveThreadTotal) {
                    needCreate = true;
                } else if (curActiveThreadTotal < mMaxActiveThreadTotal) {
                    needCreate = true;
                    temp = true; //需要创建超过最小但不超过最大的线程则超时退出
                }
            }
            if (needCreate) {
                // Raised before the thread starts, while the lock is still held, so the next
                // pushTask already counts it.
                mCurActiveThreadTotal.incrementAndGet();
                if (!createTaskThread(temp, 10000)) {
                    mCurActiveThreadTotal.decrementAndGet();
                }
            }
        }

        return true;
    }
}
