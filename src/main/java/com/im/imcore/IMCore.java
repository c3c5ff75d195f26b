/*
 * Declares the Java bindings of the native imcore library, which the static initializer loads when
 * the class is first initialized. Every method is a static native call, so all behaviour, state
 * and any required call order live on the native side, and this class keeps no fields. The
 * bindings cover utilities (DNS, CRC32, Base64), logging, connection-state queries, pushes of
 * device, app, network and user data, server and monitor configuration, chatroom control and
 * message sending.
 */
package com.im.imcore;

public final class IMCore {
	public static native String getSystemProperty(String propName, String defaultValue);	//获取左侧参数对应的属性

	//DNS解析域名获取对应IP
	public static native String[] parseDomain(String domain);
	//解析域名TXT模式的配置
	public static native String parseDomainTxtConfig(String domain);
	//获取当前进程ID
	public static native long getCurrentPID();
	//计算数据的Crc32效验值
	public static native int getBufferCRC32(byte [] buffer, int pos, int buffer_size );
	//将数据经过Base64编码后输出
	public static native String base64Encode(byte [] buffer, int pos, int buffer_size);
	//将数据使用Base64解码输出
	public static native byte[] base64Decode(byte [] buffer, int pos, int buffer_size);
	
	public static native void setCachePath(String path);
	
	/*
	 * 日志系统
	 */
	public static native void setLogState(boolean enable);
	public static native void writeLogContent(boolean forceWrite, String content);
	public static native void flushLogFile();

	/*
	 * 发送包序号管理模块接口
	 * 
	 */
	public static native void flushSequence();
	/*
	 * 线程状态检查和重置模块接口
	 * 
	 */
	public static native void threadLifeState(boolean needReset, boolean heartBeat,  boolean pingStatus,  boolean sendPing, int mtc);
	public static native void showSimGsmInfo();
	
	/*
	 * 链接管理模块接口
	 * 
	 */
	public static native boolean isRunLoopNeedSleep();	//网络管理线程是否需要休眠
	public static native boolean isInvalid();	// IM 服务是否被主动禁用
	public static native boolean isConnecting();	// IM网络是否正在连接中
	public static native boolean isConnected();	// IM网络是否已经连接成功
	public static native boolean isAuthed();	// IM网络是否已经登陆成功
	public static native boolean isRingConnectFailedMax();	// IM网络是否环形多IP尝试连接失败
	public static native void disconnect(boolean tryAutoRelink);	// 关闭IM网络连接，tryAutoRelink 是否尝试自动重连
	
	/*
	 * 环境&系统状态变量模块接口
	 * 
	 */

    public static native int initialize(Object context, Object timerTimeInterval);

    public static native void release();

    public static native void reset(boolean viewOnScreen, boolean nwConfigReset, boolean destoryConnection);
	
	/**
	 * The background mode is passed as an int, not a boolean, so the native side decides which
	 * integer values it accepts.
	 */
	public static native void dispatchUnReadPacket(int isOnBackgroundMode);
	
	
	public static native int handle();

    public static native String getClientIP();
    public static native void setClientIP(String clientIP);

	public static native void updateDevData(int os, String osVersion);
	public static native void updateAppData(String version, String channel, String bundleIdentifier);
	public static native void updateNetData(int sType, boolean bWifiGatway, int nSignalStrength, int nSignalLevel, boolean bInNetworkRoaming);
	public static native void updateUserData(String loginToken, int httpApiPort, boolean isOpenDomain, String domain, boolean isDevelopMode);
	public static native String getIMToken(String userID);
	public static native void setIMToken(String userID, String token);
	public static native void setIMSequence(String userID, long sequence);
	
	/*
	 *  IM配置服务模块接口
	 *  
	 *  
	 */
	public static native int isInvalidServiceConfig();
	public static native String getIMServerConfig(boolean bUpdateConfig);
	public static native void setIMServerConfig(String configTxt);
	public static native int applyIMServerConfig();
	/*
	 *  IM监视和消息排错服务
	 *  
	 *  
	 */
	public static native String getIMMonitorConfig();
	public static native int setIMMonitorConfig(String configTxt);

	public static native void clearCache(boolean bErrLog, boolean bErrDump, boolean bErrAdapterDB, boolean bHTTPCache);
	public static native String getMessageMonitorConfigUrl();
	public static native int applyMessageMonitorConfig(String configTxt);
	
	/*
	 * 
	 * 
	 * 客户端接口
	 * 
	 * 
	 */
	public static native int createChatroom(String roomID, Object callbackObject);	//创建
	/**
	 * Like createChatroom, join and leave take the room ID and an untyped callback object and
	 * return an int from native code.
	 */
	public static native int joinChatroom(String roomID, Object callbackObject);	//加入
	public static native int leaveChatroom(String roomID, Object callbackObject);	//退出
	public static native String getCurrentChatroomState();	//获取当前房间状态

	/**
	 * Each payload section travels as its own byte array: the signature, the content, five
	 * extension buffers and recovery data. callbackObject is typed Object, so the compiler does
	 * not check which class the native side expects.
	 */
	public static native int sendMessage(int cmdType, int subType, long cmsgid, String toid, byte [] sign, 
			byte [] msgContent, byte [] extend1, byte [] extend2, byte [] extend3, byte [] extend4, byte [] extend5, byte [] recoveryData, Object callbackObject);
	
	public static native int isHttpMessageEnabled();
	public static native int sendHttpMessage(String apiMethod, String userID, String requestParam, int flagParam, int timeoutValue, Object callbackObject);
	public static native int handleHttpReceivedUnReadMessageList(byte [] unreadListBuffer);
	public static native int handleUnCompleteReceivedMessage();
	public static native int handleUnProcessReceivedMessages();
	
	public static native String getPushSignKey();	//获取Push签名
	
	static {
		// A failure to load is only printed and never rethrown, so class initialization still
		// succeeds. Any later call to a native method here then fails with UnsatisfiedLinkError.
		try {
			// loadLibrary maps the base name to the platform's file name, such as libimcore.so on
			// Android, and searches the app's native library path.
			System.loadLibrary("imcore");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
