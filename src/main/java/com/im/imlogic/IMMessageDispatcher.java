/*
 * Queues received IM messages and hands each one to a listener on a single background worker
 * thread, or on the caller's thread when that worker is not running. dispatchReceiveMessage wraps
 * a message and the current user ID in an IMDispatcherData and appends it to mWaitings, waking the
 * worker. The worker loop calls handlePendings, which delivers from mPendings for up to 333 ms,
 * then handleWaitings, which waits up to 167 ms for new entries and moves them into mPendings.
 * start must run before anything is queued; mWorkState then goes 0→1→2, and stop sets it to 3 so
 * the loop exits and resets it to 0.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;
import com.im.imtools.IMDebuger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class IMMessageDispatcher {
    /**
     * Holds the dispatch arguments until the worker delivers them. owner is read when the message
     * is queued, so an entry queued before a logout or user switch no longer matches
     * mCurrentUserID and is later only logged as an invalid user.
     */
    public static class IMDispatcherData {
        public String owner;
        public IMMsg  msg;
        public int   msgContext;
        public int   msgObject;
        public int   msgType;
        public IMBridger.IMReceiveMessageListener listener;
    }

    /**
     * Double-checked locking; volatile makes the fully built instance visible to threads that skip
     * the synchronized block.
     */
    public static volatile IMMessageDispatcher _singleton = null;
    public static IMMessageDispatcher getInstance() {
        if (null == _singleton) {
            synchronized (IMMessageDispatcher.class) {
                if (null == _singleton) {
                    _singleton  = new IMMessageDispatcher();
                }
            }
        }

        return _singleton;
    }

    public Thread      mWorkThread = null;
    public AtomicInteger   mWorkState  = new AtomicInteger(0);//0-stoped,1-starting,2-started,3-stoping

    public String      mCurrentUserID = null;
    /**
     * Callers add to mWaitings under its monitor; only the worker removes from mPendings.
     * handleWaitings moves whole batches from one list to the other.
     */
    public final List<IMDispatcherData>  mWaitings = new ArrayList<IMDispatcherData>();
    public final List<IMDispatcherData>  mPendings = new ArrayList<IMDispatcherData>();

    public final Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // If stop already set state 3 before the thread ran, this CAS fails, the loop makes
            // one handle pass, sees state 3 and exits.
            mWorkState.compareAndSet(1, 2);
            while (true) {
                long bts = System.currentTimeMillis();
                handle();
                long wts = Math.abs(System.currentTimeMillis() - bts);
                // The longer handle took, the shorter the sleep: 3 ms gives 45, 25 ms gives 20, 50
                // ms gives 5. With nothing queued, handleWaitings waits the full 167 ms, so idle
                // rounds sleep only 5 ms. Math.abs keeps a clock step backwards from giving a
                // negative time.
                long cts = wts < 5 ? 45 : wts < 10 ? 40 : wts < 20 ? 30 : wts < 30 ? 20 : wts < 40 ? 10 : 5;
                try{
                    Thread.sleep(cts);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // State is checked only after the sleep, so stop is noticed after at most one more
                // handle pass and sleep; setting 0 below is what stop polls for.
                if (2 != mWorkState.get())
                    break;
            }

            mWorkState.set(0);
        }
    };

    /**
     * Returns -1 for null data, -2 with no worker thread, -3 unless starting or started, 0 once
     * queued. notify wakes the worker if it is blocked in handleWaitings.
     */
    private int pushWaitMessage(IMDispatcherData dpData) {
        if (null == dpData)
            return -1;

        synchronized (mWaitings) {
            if (null == mWorkThread)
                return -2;

            if ((1 != mWorkState.get()) && (2 != mWorkState.get()))
                return -3;

            mWaitings.add(dpData);
            mWaitings.notify();
        }
        return 0;
    }

    private void handleWaitings(int limit) {
        synchronized (mWaitings) {
            if (null == mWorkThread)
                return;

            // Waits only when the list is empty and limit is positive; wait releases the monitor
            // so pushWaitMessage can add, and its notify ends the wait early.
            if (mWaitings.size() <= 0 && limit > 0) {
                try {
                    mWaitings.wait(limit);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (mWaitings.size() > 0) {
                // New entries go after any left over from the last round, so arrival order is
                // kept.
                mPendings.addAll(mWaitings);
                mWaitings.clear();
            }
        }
    }

    private void handlePendings(int limit) {
        long bts = System.currentTimeMillis();
        // The budget is checked before each delivery, so one slow listener call can overrun it;
        // whatever is left stays in mPendings for the next round.
        while(Math.abs(System.currentTimeMillis() - bts) <= limit) {
            if (mPendings.isEmpty())
                break;

            IMDispatcherData dpData = mPendings.remove(0);
            // The null entry is already removed; the rest wait for the next round.
            if (null == dpData)
                break;

            dispatchReceiveMessageNow(dpData.owner, dpData.msg, dpData.msgContext, dpData.msgObject, dpData.msgType, dpData.listener);
        }
    }

    private int handle() {
        // Pendings are drained before waitings are collected, so entries moved this round are
        // delivered in the next handle call.
        handlePendings(333);
        handleWaitings(167);

        return 0;
    }

    public boolean isStarting() {
        if (1 == mWorkState.get())
            return true;

        return false;
    }
    public boolean isStarted() {
        if (2 == mWorkState.get())
            return true;

        return false;
    }
    /**
     * Counts entries in both lists; the total is passed to the listener as the backlog and logged.
     */
    public int size() {
        int cnt = 0;
        synchronized (this) {
            cnt += mWaitings.size();
            cnt += mPendings.size();
        }

        return cnt;
    }

    /**
     * Returns 0 if already running or newly started, -2 if a thread object is still set (a
     * timed-out stop leaves one), -3 if the state was not 0, for example while stopping.
     */
    public int start() {
        if (isStarting() || isStarted()) {
            return 0;
        }

        synchronized (this) {
            if (null != mWorkThread) {
                return -2;
            }

            if (false == mWorkState.compareAndSet(0, 1)) {
                return -3;
            }

            IMCore.writeLogContent(true, "IM_DISPATCH_THREAD_STARTING");

            mWorkThread = new Thread(mWorkRunnable);
            mWorkThread.setName("IM_DISPATCH_THREAD");
            mWorkThread.start();
        }

        return 0;
    }

    /**
     * Returns 0 when nothing runs or the worker reached state 0 within limit ms, and -1 otherwise.
     * On -1, mWorkThread stays set, so start returns -2 until a later stop succeeds.
     */
    public int stop(int limit) {
        synchronized (this) {
            if (null == mWorkThread)
                return 0;

            // compareAndSet(0, 0) only tests whether the state is already 0.
            if (true == mWorkState.compareAndSet(0, 0))
                return 0;

            // When the state is already 3, another stop is in progress, and this call returns 0
            // without waiting.
            if ((false == mWorkState.compareAndSet(1, 3)) && (false == mWorkState.compareAndSet(2, 3)))
                return 0;
        }

        IMCore.writeLogContent(true, "IM_DISPATCH_THREAD_STOPING");

        if (null != mWorkThread) {
            long bts = System.currentTimeMillis();
            while (true) {
                // Polls every 100 ms, so the real wait can exceed limit by up to one sleep; with
                // limit 0 it still sleeps once.
                if (Math.abs(System.currentTimeMillis() - bts) > limit)
                    break;
                try{
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (mWorkState.get() == 0)
                    break;
            }
        }

        if (0 != mWorkState.get())
            return -1;

        mWorkThread = null;

        // After stop, direct dispatch logs messages as an invalid user until onUserLogin is called
        // again.
        mCurrentUserID = null;
        return 0;
    }

    public void onUserLogin(String userid) {
        // An empty or null ID is ignored and the previous user stays current.
        if (!TextUtils.isEmpty(userid))
            mCurrentUserID = userid;
    }
    public void onUserLogout() {
        mCurrentUserID = null;
    }

    public int dispatchReceiveMessage(IMMsg chatMessage, int msgContext, int msgObject, int msgType, IMBridger.IMReceiveMessageListener listener) {
        if (null == chatMessage)
            return -1;

        if (null == listener)
            return -2;

        //maybe has been stoped or stopping
        if (!isStarting() && !isStarted()) {
            // Delivered at once on the caller's thread, with the current user as owner.
            dispatchReceiveMessageNow(mCurrentUserID, chatMessage, msgContext, msgObject, msgType, listener);
            return 0;
        }

        IMDispatcherData dpData = new IMDispatcherData();
        dpData.owner        = mCurrentUserID;
        dpData.msg          = chatMessage;
        dpData.msgContext   = msgContext;
        dpData.msgObject    = msgObject;
        dpData.msgType      = msgType;
        dpData.listener     = listener;
        // Fails with -3 if the worker stopped between the state check and the push; the message is
        // then not delivered.
        if (0 != pushWaitMessage(dpData)) {
            return -3;
        }

        return 0;
    }
    /**
     * Returns -1 or -2 for null arguments and 0 otherwise; listener and database results are only
     * written to the log.
     */
    public int dispatchReceiveMessageNow(String owner, IMMsg chatMessage, int msgContext, int msgObject, int msgType, IMBridger.IMReceiveMessageListener listener) {
        if (null == chatMessage)
            return -1;

        if (null == listener)
            return -2;

        String logHeader = "IM_DISPATCH_THREAD_HANDLE_MESSAGE";
        int cmdRet = 0;
        int setRet = 0;
        int delRet = 0;
        boolean isCurrentUser = true;
        String currentUserID = mCurrentUserID;
        // The message's owner must equal the logged-in user; otherwise all three results are -1
        // and the message is only logged.
        if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(currentUserID) || !currentUserID.contentEquals(owner)) {
            isCurrentUser = false;
            cmdRet = -1;
            setRet = -1;
            delRet = -1;
        }

        if (isCurrentUser && chatMessage.isChatroomMessage()) {
            // Debug subtypes go to IMDebuger and never to the listener.
            if (IMMsg.IM_SUBTYPE_DEBUG == chatMessage.subType) {
                IMDebuger.handle(chatMessage);
            }
            else {
                cmdRet = listener.onIMReceiveMessageHandler(owner, chatMessage, size(), msgContext,msgObject, msgType);
            }
        }
        else if (isCurrentUser && chatMessage.isPrivateMessage()) {
            // Private, group and system messages are flagged handled before the listener runs; a
            // nonzero listener result removes the flag again.
            setRet = IMDB.setReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_PRIVATE, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
            if (IMMsg.IM_SUBTYPE_DEBUG == chatMessage.subType) {
                IMDebuger.handle(chatMessage);
            }
            else {
                cmdRet = listener.onIMReceiveMessageHandler(owner, chatMessage, size(), msgContext,msgObject, msgType);
                if (0 != cmdRet) {
                    delRet = IMDB.removeReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_PRIVATE, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
                }
            }
        }
        else if (isCurrentUser && chatMessage.isEventMessage()) {
            if (IMMsg.IM_SUBTYPE_DEBUG == chatMessage.subType) {
                IMDebuger.handle(chatMessage);
            }
            else {
                cmdRet = listener.onIMReceiveMessageHandler(owner, chatMessage, size(), msgContext,msgObject, msgType);
            }
        }
        else if (isCurrentUser && chatMessage.isGroupMessage()) {
            setRet = IMDB.setReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_GROUP, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
            if (IMMsg.IM_SUBTYPE_DEBUG == chatMessage.subType) {
                IMDebuger.handle(chatMessage);
            }
            else {
                cmdRet = listener.onIMReceiveMessageHandler(owner, chatMessage, size(), msgContext,msgObject, msgType);
                if (0 != cmdRet) {
                    delRet = IMDB.removeReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_GROUP, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
                }
            }
        }
        else if (isCurrentUser && chatMessage.isSystemMessage()) {
            setRet = IMDB.setReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_SYSTEM, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
            if (IMMsg.IM_SUBTYPE_DEBUG == chatMessage.subType) {
                IMDebuger.handle(chatMessage);
            }
            else if (IMMsg.IM_SUBTYPE_PULL_LOG == chatMessage.subType) {
                // upload user logs as requested by the message arguments
                Map<String, String> argsMap = IMJsonHelper.toStringKVMap(chatMessage.getMsgContent());
                if (null != argsMap && argsMap.size() > 0) {
                    Map<String, String> argsFiles = null;
                    Map<String, String> argsDirs = null;
                    IMBridger.IMUploadLogFilterListener filterListener = IMBridger.mUploadLogFilterListener;
                    if (null != filterListener) {
                        // Falls back to the lowercase key "appargs".
                        String appArgs = argsMap.get("appArgs");
                        if (null == appArgs)
                            appArgs = argsMap.get("appargs");
                        argsFiles = filterListener.onIMUploadLogFilterFile(appArgs);
                        argsDirs = filterListener.onIMUploadLogFilterDirectory(appArgs);
                    }

                    // Also called without a filter listener, passing null file and directory maps.
                    IMBaseHelper.getInstance().uploadUserLogByParams(argsMap, argsDirs, argsFiles);
                }
            }
            else if (0 == chatMessage.subType) {
                // Only subtype 0 reaches the listener; other system subtypes are only logged.
                cmdRet = listener.onIMReceiveMessageHandler(owner, chatMessage, size(), msgContext,msgObject, msgType);
                if (0 != cmdRet) {
                    delRet = IMDB.removeReceiveMessageStateBySMsgID(IMDB.IMDB_TYPE_SYSTEM, chatMessage.smsgid, IMDB.IM_DBMESSAGE_STATE_FLAG_HANDLED);
                }
            }
            else {
                logHeader = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_GROUP_MESSAGE";
            }
        }
        else if (isCurrentUser) {
            logHeader = "IM_DISPATCH_THREAD_HANDLE_UNKNOW_TYPE_MESSAGE";
        }
        else {
            logHeader = "IM_DISPATCH_THREAD_HANDLE_INVALID_USERID";
        }

        // RET lists listener, set-flag and remove-flag results, each -1 when the owner did not
        // match and 0 when that step never ran.
        IMCore.writeLogContent(true, logHeader + "(" + owner + ")  RET(" + cmdRet + "," + setRet + "," + delRet  + ") CMD(" + chatMessage.cmdType + "," + chatMessage.subType + "," + chatMessage.getMsgType() + ") ID(" + chatMessage.cmsgid + "," + chatMessage.smsgid + "," + chatMessage.sequence + ") TIME(" + chatMessage.ctime + "," + chatMessage.stime + ") DBID(" + chatMessage.dbid + ") ORIGIN(" + chatMessage.origin + ") WAIT(" + size() + ")");
        return 0;
    }
}
