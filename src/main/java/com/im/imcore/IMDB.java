/*
 * Binds the native local message database and adds two static builders that turn flat column
 * values into result objects. The query methods queryLocalHistoryMessage and querySessionList take
 * their result container as a plain Object. The builders take the same kind of Object, cast it to
 * a List and append one IMMsg or one LVIMSession per call. The int constants name database types,
 * receive-state bit flags and adapter data types.
 */
package com.im.imcore;

import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMSession;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class IMDB {
	/*
	 * 数据库服务模块，实现IM数据的本地化存储与查询
	 *
	 */
	public static native int initialize(String dbPath, String dbPhoneNumber);
	public static native void release();
	public static native void handle();
	public static native int createRoomDB(String roomID);
	public static native int deleteRoomDB();
	
	public static final int IMDB_TYPE_ROOM = 1;
	public static final int IMDB_TYPE_GROUP = 2;
	public static final int IMDB_TYPE_PRIVATE = 3;
	public static final int IMDB_TYPE_SYSTEM = 4;
	
	public static native int getReceiveSMsgIDCount(int cmdType, long userID);
	
	/**
	 * The state flags are distinct bits (0, 1, 2, 4), so they combine with OR. ACKED | DISPATCHED
	 * is 3, adding HANDLED makes 7, and NONE is the empty set.
	 */
	public static final int IM_DBMESSAGE_STATE_FLAG_NONE = 0;						//无状态,初始状态
	public static final int IM_DBMESSAGE_STATE_FLAG_ACKED = 1;						//已确认
	public static final int IM_DBMESSAGE_STATE_FLAG_DISPATCHED = 2;				//已分发
	public static final int IM_DBMESSAGE_STATE_FLAG_HANDLED = 4;					//已处理
	
	public static native int getReceiveMessageStateBySMsgID(int cmdType, long smsgid);
	public static native int setReceiveMessageStateBySMsgID(int cmdType, long smsgid, int stateFlag);
	public static native int removeReceiveMessageStateBySMsgID(int cmdType, long smsgid, int stateFlag);
	
	public static native Object[] getLastReceiveMessageInfoByToid(int cmdType, String toid);
	public static native Object[] getLastReceivedWithOrderSequence(int cmdType);
	
	public static final int CMAT_IM = 1;
	public static final int CMAT_RCIM = 2;
	
	//=====================适配器=======================
	
	public static native int initializeAdapterDB(String phoneNumber);
	
	public static native long insertAdapterMessage(int cmdType, int subType, String userID, String pushId, String nickName, String nameHeadImageUrl, long sequence, long balance);
	
	/**
	 * CMA_DT_MAX is 4, the count of the four types before it, so the data types below it run from
	 * 0 to 3.
	 */
	public static final int CMA_DT_NONE = 0;
	public static final int CMA_DT_PRIVATE = 1;
	public static final int CMA_DT_SYSTEM = 2;
	public static final int CMA_DT_GROUP = 3;
	public static final int CMA_DT_MAX = 4;
	
	//将本地查询到的消息加入结果列表
	public static void addLocalMessageToResults(Object results, long dbID, int cmdType, int originCmdType, int subType, long cmsgid, long smsgid, long sequence, long ctime, long stime, String userID, String toid
			, byte[] msgContent, byte[] extend1, byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, String pushTitle, int send_state) {
		// A null container drops the row silently; nothing is built or reported.
		if (null == results) {
			return;
		}
		
		IMMsg msg = new IMMsg();
		msg.dbid = dbID;
		// The cmdType parameter fills msg.origin and originCmdType fills msg.cmdType, so callers
		// must pass them in that order.
		msg.origin = cmdType;
		msg.cmdType = originCmdType;
		msg.subType = subType;
		msg.cmsgid = cmsgid;
		msg.smsgid = smsgid;
		msg.sequence = sequence;
		msg.ctime = ctime;
		msg.stime = stime;
		
		// The userID column becomes the sender and toid becomes the receiver.
		msg.fromID = userID;
		msg.toID = toid;
		
		msg.msgContent = msgContent;
		msg.extend1 = extend1;
		msg.extend2 = extend2;
		msg.extend3 = extend3;
		msg.extend4 = extend4;
		msg.extend5 = extend5;
		msg.extend6 = extend6;
		
		// Only pushTitle arrives as a String, and it is stored as UTF-8 bytes. A null title stays
		// null. Every Java platform must support UTF-8, so the catch leaves the bytes null only in
		// theory.
		byte [] pushTitleBytes = null;
		if (pushTitle != null) {
			try {
				pushTitleBytes = pushTitle.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		msg.pushTitle = pushTitleBytes;	
		msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(send_state);
		
		// The unchecked cast throws ClassCastException if results is not a List. A List of another
		// element type is not detected, because generics are erased at run time.
		@SuppressWarnings("unchecked")
		List<IMMsg> messageList = (List<IMMsg>) results;
		messageList.add(msg);
	}
	
	public static native int deleteLocalHistoryMessage(int origin, String userID, String toid);
	public static native int queryLocalHistoryMessage(int originCmdType, String userID, String toid, long expandSequence, int countNumbers, boolean asc, Object arrayResults);
	public static native int clearSessionUnreadMsg(int cmdType,String userID,String toid);
	public static native int clearAllUnreadMsg(int cmdType);
	public static native int updateMsgAsReadByStime(int cmdType,String userID,String toid,long stime);
	public static native int querySessionList(int originCmdType, String userID, Object arrayResults);
	/**
	 * Builds the same IMMsg as addLocalMessageToResults, without the push title. It wraps that
	 * message as the last message of a new LVIMSession with the given unread count, one session
	 * per call.
	 */
	public static void addLocalSessionToResults(Object results, long dbID, int cmdType, int originCmdType, int subType, long cmsgid, long smsgid, long sequence, long ctime, long stime, String userID, String toid
			, byte[] msgContent, byte[] extend1, byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6, int send_state, int unreadCount) {
		if (null == results) {
			return;
		}
		
		IMMsg msg = new IMMsg();
		msg.dbid = dbID;
		msg.origin = cmdType;
		msg.cmdType = originCmdType;
		msg.subType = subType;
		msg.cmsgid = cmsgid;
		msg.smsgid = smsgid;
		msg.sequence = sequence;
		msg.ctime = ctime;
		msg.stime = stime;
		
		msg.fromID = userID;
		msg.toID = toid;
		
		msg.msgContent = msgContent;
		msg.extend1 = extend1;
		msg.extend2 = extend2;
		msg.extend3 = extend3;
		msg.extend4 = extend4;
		msg.extend5 = extend5;
		msg.extend6 = extend6;

		msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(send_state);
		
		@SuppressWarnings("unchecked")
		List<LVIMSession> sessionList = (List<LVIMSession>) results;
		LVIMSession sessionObject = new LVIMSession();
		sessionObject.setLastMsg(msg);
		sessionObject.setUnreadCount(unreadCount);
		sessionList.add(sessionObject);
	}
	public static native int setDBStorageMax(int cmdType, int max);
	public static native int queryUnReadMessageNum(int cmdType, String toid);
}
