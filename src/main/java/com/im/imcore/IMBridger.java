package com.im.imcore;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.im.imhttp.IMUrl;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMSDK;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * IM核心模块信息回调桥接中转器类
 */
public final class IMBridger {
    /**
     * IM 鉴权成功
     */
    public static final int IM_AUTH_SUCCESSED = 0;
    /**
     * IM 刷新 Token
     */
    public static final int IM_AUTH_TOKEN_EXPIRED = 1;
    /**
     * IM 事件回调接口监听器
     */
    public static IMModuleEventListener mEventListener = null;
    /**
     * 全局消息接收监听器
     */
    public static IMReceiveMessageListener mGlobalReceiveMessageListener = null;
    /**
     * 聊天室消息接收监听器
     */
    public static IMReceiveMessageListener mChatroomReceiveMessageListener = null;
    /**
     * 监控上报监听器
     */
    public static IMReportListener mReportListener = null;
    /**
     * 日志采集过滤监听器
     */
    public static IMUploadLogFilterListener mUploadLogFilterListener = null;


    /**
     * IM 模块核心事件监听器
     */
    public interface IMModuleEventListener {
        /**
         * IM 模块鉴权成功事件
         *
         * @param appid  应用ID
         * @param userId 应用用户ID
         */
        void onIMAuthSucceed(String appid, String userId, long unreadCount);

        /**
         * IM 模块鉴权失败事件
         *
         * @param appid  应用ID
         * @param userId 应用用户ID
         */
        void onIMAuthFailed(String appid, String userId, int err, int reason, boolean must);

        /**
         * IM 模块Token过期事件
         *
         * @param appid  应用ID
         * @param userId 应用用户ID
         */
        void onIMTokenExpired(String appid, String userId);

        /**
         * IM 模块向业务层请求鉴权Token事件回调
         */
        void onQueryIMToken();
    }

    /**
     * IM 模块设置事件监听器
     *
     * @param listener IM 模块核心事件监听器
     */
    public static void setEventListener(IMModuleEventListener listener) {
        // Only one listener is held: a later call replaces the earlier one, and null stops the
        // events. The other setters below work the same way.
        mEventListener = listener;
    }

    /**
     * IM 监控上报监听器
     */
    public static interface IMReportListener {
        /**
         * 连接状态监控上报回调
         *
         * @param state 连接状态信息
         */
        void onIMReportConnectState(final IMReportConnState state);

        /**
         * 消息状态监控上报回调
         *
         * @param state 消息状态信息（Hash）
         */
        void onIMReportMessageState(final Map<String, String> state);
    }

    /**
     * IM 设置监控上报监听器
     *
     * @param listener IM 监控上报监听器
     */
    public static void setReportListener(IMReportListener listener) {
        mReportListener = listener;
    }


    /**
     * IM 发送消息结果回调监听器
     */
    public static interface IMSendMessageListener {
        /**
         * IM 发送消息结果回调
         *
         * @param code    发送消息结果
         * @param tid     发送消息事务ID
         * @param msg     发送的消息实体
         * @param context 用户上下文参数
         */
        void onIMSendMessageCallback(int code, String tid, IMMsg msg, Object context);
    }

    /**
     * IM 发送消息结果回调上下文
     */
    public static class IMSendMessageContext {
        /**
         * 是否是外部HTTP发送的消息
         */
        public boolean isHttpMessage = false;
        /**
         * 是否在UI主线程中执行回调
         */
        public boolean isRunOnUIThread = false;
        /**
         * 发送的消息实体
         */
        public IMMsg msg = null;
        /**
         * 发送消息结果回调监听器
         */
        public IMSendMessageListener listener = null;
        /**
         * 用户上下文参数
         */
        public Object context = null;
        /**
         * 发送消息事务ID
         */
        public String tid = null;
    }


    /**
     * IM 监控上报连接信息
     */
    public static class IMReportConnState {
        /**
         * 变化时间戳
         */
        public long timestamp;
        /**
         * 连接类型
         */
        public long conntype;
        /**
         * 连接状态
         */
        public long connstate;
        /**
         * 网络环境
         */
        public long nettype;
        /**
         * 累计网络切换次数
         */
        public long netchangecount;
        /**
         * 网络切换耗时
         */
        public long netchangedelay;
        /**
         * 网络切换类型
         */
        public long netchangetype;
        /**
         * 连接服务器域名
         */
        public String host;
        /**
         * 连接服务器IP
         */
        public String dnsip;
        /**
         * 连接服务器端口
         */
        public long port;
        /**
         * 连接服务器域名解析耗时
         */
        public long parse_delay;
        /**
         * 服务器连接耗时
         */
        public long connect_delay;
        /**
         * 网络请求发送数据耗时
         */
        public long send_delay;
        /**
         * 网络请求接收数据耗时
         */
        public long recv_delay;
        /**
         * 当前操作总耗时
         */
        public long full_delay;
        /**
         * 当前累计上报次数
         */
        public long report_number;

        /**
         * 本地缓存的DNS
         */
        public String localDns;
        /**
         * WIFI信号强度值
         */
        public int wifiStrengths;
        /**
         * 蜂窝网络信号强度值
         */
        public int mobileStrengths;
    }


    /**
     * IM 监控上报消息状态信息
     */
    public static class IMReportMessageState {
        /**
         * 当前消息处理是否已上报
         */
        public boolean isReported;
        /**
         * 资源ID
         */
        public int rid;
        /**
         * 资源名称
         */
        public String rname;
        /**
         * 资源URI
         */
        public String url;
        /**
         * 资源网络环境开始状态
         */
        public int begin_nettype;
        /**
         * 资源网络环境完成状态
         */
        public int end_nettype = 10000;
        /**
         * 资源信号开始状态
         */
        public int begin_strength = 10000;
        /**
         * 资源信号完成状态
         */
        public int end_strength;
        /**
         * 资源开始时间戳
         */
        public long timestamp;
        /**
         * 资源处理耗时
         */
        public int delay;
        /**
         * 资源状态
         */
        public int rcode;
        /**
         * 错误码
         */
        public int ecode;
        /**
         * HTTP代码
         */
        public int estatus;
        /**
         * 标识ID
         */
        public long pid;
        /**
         * 资源网络是否切换
         */
        public int netchanged;

        /**
         * 开始
         *
         * @param rname 资源名称
         * @param url   资源URI
         */
        public void begin(String rname, String url) {
            // A null, empty or invalid URL returns with every field untouched. timestamp then
            // stays 0, so end() leaves delay at 0, and begin_strength keeps its initial 10000.
            if (null == url || url.isEmpty()) return;

            // 过滤不合法的URI
            IMUrl urlObj = new IMUrl(url);
            if (urlObj.isInvalid()) return;

            // 消息所属模块名称
            this.rname = rname;
            this.url = urlObj.getUrl(true, false);
            // rid is the CRC32 of the normalized URL, so the same URL always yields the same rid.
            rid = IMBaseHelper.getStringCRC32(this.url);
            // 关联PID
            pid = IMCore.getCurrentPID();

            // 开始时间戳
            timestamp = System.currentTimeMillis();

            // 获取当前网络信息
            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            // Types above 1 and below 2000 read the cellular strength, while type 1 and types of
            // 2000 or more read the Wi-Fi strength. A type of 0 or below, or no network info,
            // keeps the previous value, which is 10000 for begin_strength.
            begin_nettype = IMBaseHelper.getInstance().getNetworkType();

            // 计算信号强度
            if (null != networkInfo && begin_nettype > 0) {
                // 蜂窝网络信号强度
                if (begin_nettype > 1 && begin_nettype < 2000)
                    begin_strength = networkInfo.mobileStrengths;
                    // WIFI网络信号强度
                else
                    begin_strength = networkInfo.wifiStrengths;
            }
        }

        /**
         * 结束
         *
         * @param rcode     资源状态
         * @param estatus   HTTP代码
         * @param ecode     错误码
         * @param isReport  是否立即上报
         */
        public void end(int rcode, int estatus, int ecode, boolean isReport) {
            this.rcode = rcode;
            this.ecode = ecode;
            this.estatus = estatus;
            // delay is measured only after begin() has set timestamp, and the difference in
            // milliseconds is narrowed to int.
            if (0 != timestamp) delay = (int) (System.currentTimeMillis() - timestamp);

            // 获取当前网络信息
            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            // The network is read again here instead of reusing begin()'s values, so NETTYPE and
            // STRENGTHS show any change during the operation. end_strength starts at 0 and keeps
            // it when the type is 0 or below or there is no network info.
            end_nettype = IMBaseHelper.getInstance().getNetworkType();

            // 计算信号强度
            if (null != networkInfo && end_nettype > 0) {
                // 蜂窝网络信号强度
                if (end_nettype > 1 && end_nettype < 2000)
                    end_strength = networkInfo.mobileStrengths;
                    // WIFI网络信号强度
                else
                    end_strength = networkInfo.wifiStrengths;
            }

            if (isReport) this.report();
        }

        /**
         * 监控上报
         */
        public void report() {
            // 已经上报过，不再重复上报
            if (isReported) return;

            // The flag is set before the line is built, so a later report() or end(..., true)
            // writes nothing. Each object logs at most once.
            isReported = true;

            StringBuilder state = new StringBuilder();
            // 日志头
            state.append("IM_REPORT_MONITOR_STATE(");
            // 操作名称
            state.append(rid + "," + url);
            // 闭包括号
            state.append(")");
            // 会话标识 PID
            state.append(" PID(" + pid + ")");
            // 操作耗时 DELAY
            state.append(" DELAY(" + delay + ")");
            // 错误码 ECODE
            state.append(" ECODE(" + ecode + ")");
            // 返回码 RCODE
            state.append(" RCODE(" + rcode + ")");
            // HTTP 码 STATUS
            state.append(" STATUS(" + estatus + ")");

            // 网络类型 NETTYPE
            state.append(" NETTYPE(" + begin_nettype + "/" + end_nettype + ")");

            // 网络强度 STRENGTHS
            state.append(" STRENGTHS(" + begin_strength + "/" + end_strength + ")");

            IMCore.writeLogContent(true, state.toString());
        }
    }


    /**
     * IM 推送Token上传结果回调监听器
     */
    public static interface IMUploadPushTokenListener {
        void onIMUploadPushTokenCallback(int success, String failed);
    }

    /**
     * IM 消息接收监听器
     */
    public static interface IMReceiveMessageListener {
        /**
         * IM 收到消息过滤监听器
         *
         * @param origin       消息来源
         * @param cmdType      命令类型
         * @param subType      子命令类型
         * @param flags        协议标识
         * @param fromID       发送方ID
         * @param toID         接收方ID
         * @param tid          消息事务ID
         * @param body         消息体
         * @param unreadCount  待分发消息个数
         * @param msgContext   系统消息自定义分发标志
         * @param msgObject    系统用户模型映射
         * @param msgType      IM消息类型
         * @return 消息是否已经被过滤? true(过滤) / false(未过滤)
         */
        boolean onIMReceiveMessageFilter(int origin,
                                         int cmdType,
                                         int subType,
                                         int flags,
                                         String fromID,
                                         String toID,
                                         String tid,
                                         byte[] body,
                                         int unreadCount,
                                         int msgContext,
                                         int msgObject,
                                         int msgType);

        /**
         * IM 收到消息处理监听器
         *
         * @param listenerName 监听器名称ID
         * @param message      消息对象
         * @param unreadCount  遗留消息个数
         * @param msgContext   系统消息自定义分发标志
         * @param msgObject    系统用户模型映射
         * @param msgType      IM消息类型
         * @return 消息被处理的结果 0:成功，负数错误代码
         */
        int onIMReceiveMessageHandler(String listenerName,
                                      IMMsg message,
                                      int unreadCount,
                                      int msgContext,
                                      int msgObject,
                                      int msgType);
    }

    /**
     * IM 设置聊天室消息接收监听器
     *
     * @param listener 聊天室监听器实例
     */
    public static void setChatroomReceiveMessageListener(IMReceiveMessageListener listener) {
        mChatroomReceiveMessageListener = listener;
    }


    /**
     * IM 查询远程会话列表监听器
     */
    public static interface IMQueryRemoteSessionListListener {
        /**
         * IM 查询远程会话列表结果回调
         *
         * @param errcode     错误信息
         * @param entrance    压缩信息
         * @param unreadCount 未读消息数
         * @param messageList 消息列表
         */
        void onIMQueryRemoteSessionListCallback(int errcode, int entrance, int unreadCount, List<IMMsg> messageList);
    }

    /**
     * IM 查询会话列表监听器
     */
    public static interface IMQuerySessionListListener {
        /**
         * IM 查询会话列表结果回调
         *
         * @param errcode     错误信息
         * @param entrance    压缩信息
         * @param unreadCount 未读消息数
         * @param sessionInfo 会话信息
         */
        void onIMQuerySessionListCallback(int errcode, int entrance, int unreadCount, JSONObject sessionInfo);
    }

    /**
     * IM 查询会话消息监听器
     */
    public static interface IMQuerySessionMessageListener {
        /**
         * IM 查询会话消息结果回调
         *
         * @param errcode     错误信息
         * @param entrance    压缩信息
         * @param unreadCount 未读消息数
         * @param sessionInfo 会话信息
         */
        void onIMQuerySessionMessageCallback(int errcode, int entrance, int unreadCount, JSONObject sessionInfo);
    }

    /**
     * IM 同步远程消息列表监听器
     */
    public static interface IMQueryRemoteSessionMessageListener {
        /**
         * IM 同步远程消息列表结果回调
         *
         * @param errcode     错误信息
         * @param entrance    压缩信息
         * @param unreadCount 未读消息数
         * @param messages    消息列表
         */
        void onIMQueryRemoteSessionListCallback(int errcode, int entrance, int unreadCount, List<IMMsg> messages);
    }


    /**
     * IM 设置全局消息接收监听器
     *
     * @param listener 全局消息监听器实例
     */
    public static void setGlobalReceiveMessageListener(IMReceiveMessageListener listener) {
        mGlobalReceiveMessageListener = listener;
    }

    /**
     * IM 日志上传过滤监听器
     */
    public static interface IMUploadLogFilterListener {
        /**
         * 上传日志过滤文件
         */
        Map<String, String> onIMUploadLogFilterFile(final String file);

        /**
         * 上传日志过滤目录
         */
        Map<String, String> onIMUploadLogFilterDirectory(final String directory);
    }

    /**
     * IM 设置日志上传过滤器
     *
     * @param uploadLogFilterListener 日志上传过滤监听器实例
     */
    public static void setUploadLogFilterListener(IMUploadLogFilterListener uploadLogFilterListener) {
        mUploadLogFilterListener = uploadLogFilterListener;
    }

    /**
     * 获取日志头信息
     *
     * @return 日志头信息对象
     */
    public static Object[] getLogHeaderInfo() {
        // Twenty slots are allocated but only 0 and 2 to 18 are filled. Slots 1 and 19 stay null
        // and reach callers as null entries.
        String[] header = new String[20];

        String appID = null;
        String appUID = null;
        String appXID = null;
        String imDID = null;
        IMConfig configObj = LVIMSDK.sharedInstance().getConfig();
        // With no config, the APPID, AID, UID and DID headers carry the text "null".
        if (null != configObj) {
            appID = IMBaseHelper.getInstance().getAppID();
            IMBaseHelper.getInstance().getAppKEY();
            appUID = configObj.mAppUserID;
            appXID = configObj.mAppXAID;
            imDID = configObj.mIMDeviceID;
        }

        // 版本信息
        header[0] = "IM_INIT_UTC " + System.currentTimeMillis();
        header[2] = "IM_INIT_COUNTRY " + Locale.getDefault().getCountry();
        header[3] = "IM_INIT_DISPLAY_COUNTRY " + Locale.getDefault().getDisplayCountry();
        header[4] = "IM_INIT_ISO3_COUNTRY " + Locale.getDefault().getISO3Country();
        header[5] = "IM_INIT_LANGUAGE " + Locale.getDefault().getLanguage();
        header[6] = "IM_INIT_DISPLAY_LANGUAGE " + Locale.getDefault().getDisplayLanguage();
        header[7] = "IM_INIT_ISO3_LANGUAGE " + Locale.getDefault().getISO3Language();
        header[8] = "IM_INIT_MODEL " + android.os.Build.MODEL;
        header[9] = "IM_INIT_BRAND " + android.os.Build.BRAND;
        header[10] = "IM_INIT_OSVER " + android.os.Build.VERSION.RELEASE;
        header[11] = "IM_INIT_OSSDKVER " + android.os.Build.VERSION.SDK_INT;
        header[12] = "IM_INIT_APPVER " + IMBaseHelper.getInstance().getAppVersionName();
        header[13] = "IM_INIT_APPVERCODE " + IMBaseHelper.getInstance().getAppVersionCode();
        header[14] = "IM_INIT_APPID " + appID;
        header[15] = "IM_INIT_AID " + appXID;
        header[16] = "IM_INIT_UID " + appUID;
        header[17] = "IM_INIT_DID " + imDID;
        header[18] = "IM_INIT_APPSIGN " + IMBaseHelper.getInstance().getAppSignSHA1();

        return header;
    }

    /**
     * (JNI层回调,勿动): IM 创建聊天室请求网络连接回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param netreason     网络错误码
     * @param httpcode      HTTP代码
     * @param message       消息描述
     * @param tid           回调事务ID
     * @param responseTag   响应事务标识 (JNI层返回的方法执行返回值)
     */
    public static void onIMCreateChatroomCallback(int netreason, int httpcode, String message, String tid, Object responseTag) {
        // The listener's code is netreason, and httpcode is not forwarded. Chatroom requests carry
        // no message IDs, so smsgid and ctime reach the listener as 0.
        if (null != responseTag && responseTag.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            performCallback(netreason, message, tid, 0, 0, (IMSendMessageContext) responseTag);
        }
    }


    /**
     * (JNI层回调,勿动): IM 加入聊天室请求网络连接回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param netreason     网络错误码
     * @param httpcode      HTTP代码
     * @param message       消息描述
     * @param tid           回调事务ID
     * @param responseTag   响应事务标识 (JNI层返回的方法执行返回值)
     */
    public static void onIMJoinChatroomCallback(int netreason, int httpcode, String message, String tid, Object responseTag) {
        if (null != responseTag && responseTag.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            performCallback(netreason, message, tid, 0, 0, (IMSendMessageContext) responseTag);
        }
    }

    /**
     * (JNI层回调,勿动): IM 离开聊天室请求网络连接回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param netreason     网络错误码
     * @param httpcode      HTTP代码
     * @param message       消息描述
     * @param tid           回调事务ID
     * @param responseTag   响应事务标识 (JNI层返回的方法执行返回值)
     */
    public static void onIMLeaveChatroomCallback(int netreason, int httpcode, String message, String tid, Object responseTag) {
        if (null != responseTag && responseTag.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            performCallback(netreason, message, tid, 0, 0, (IMSendMessageContext) responseTag);
        }
    }


    /**
     * (JNI层回调,勿动): IM 发送请求网络连接回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param netreason     网络错误码
     * @param httpcode      HTTP代码
     * @param message       消息描述
     * @param tid           回调事务ID
     * @param cmsgid        请求消息ID
     * @param smsgid        消息服务器ID
     * @param sequence      消息序列ID
     * @param ctime         创建时间
     * @param stime         发送时间
     * @param responseTag   响应事务标识 (JNI层返回的方法执行返回值)
     */
    public static void onIMSendMessageCallback(
            int netreason,
            int httpcode,
            String message,
            String tid,
            long cmsgid,
            long smsgid,
            long sequence,
            long ctime,
            long stime,
            Object responseTag) {
        // The message is updated before performCallback so the listener already sees the server
        // IDs and times. Only netreason 0 counts as sent; any other value marks the message
        // failed. With a null msg the listener is still called.
        if (null != responseTag && responseTag.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            IMSendMessageContext putContext = (IMSendMessageContext) responseTag;
            if (null != putContext.msg) {
                putContext.msg.cmsgid = cmsgid;
                putContext.msg.smsgid = smsgid;
                putContext.msg.sequence = sequence;
                putContext.msg.stime = stime;
                putContext.msg.ctime = ctime;

                putContext.msg.send_state = (netreason == 0)
                        ? IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD
                        : IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_FAILED;
            }

            performCallback(netreason, message, tid, smsgid, ctime, putContext);
        }
    }


    /**
     * (JNI层回调,勿动): IM 发送HTTP消息请求回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param netreason      网络错误码
     * @param errcode        错误码
     * @param resultcode     服务返回码
     * @param httpcode       HTTP代码
     * @param cmsgid         请求消息ID
     * @param smsgid         消息服务器ID
     * @param sequence       消息序列ID
     * @param ctime          创建时间
     * @param stime          发送时间
     * @param hdelay         消息发送HTTP请求耗时
     * @param sdelay         消息发送到达服务器耗时
     * @param qdelay         消息服务器队列耗时
     * @param content        消息响应内容
     * @param responseTag    响应事务标识 (JNI层返回的方法执行返回值)
     */
    public static void onIMSendHttpMessageCallback(
            int netreason,
            int errcode,
            int resultcode,
            int httpcode,
            long cmsgid,
            long smsgid,
            long sequence,
            long ctime,
            long stime,
            long hdelay,
            long sdelay,
            long qdelay,
            byte[] content,
            Object responseTag) {
        // The listener gets netreason as its code, with message and tid passed as null, so the
        // transaction ID does not reach it on this path. httpcode, resultcode and the delays reach
        // it only through the message fields. ctime is passed on but not stored in the message.
        // With a null msg the listener is still called.
        if (null != responseTag && responseTag.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            IMSendMessageContext putContext = (IMSendMessageContext) responseTag;
            if (null != putContext.msg) {
                putContext.msg.httpResponseCode = httpcode;
                putContext.msg.serviceResponseCode = resultcode;
                putContext.msg.cmsgid = cmsgid;
                putContext.msg.smsgid = smsgid;
                putContext.msg.stime = stime;
                putContext.msg.hdelay = hdelay;
                putContext.msg.sdelay = sdelay;
                putContext.msg.qdelay = qdelay;
                putContext.msg.sequence = sequence;

                // 缓存服务器响应返回的内容
                if (null != content && content.length > 0) {
                    try {
                        putContext.msg.responseContent = new String(content, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        // A decoding failure replaces netreason with -9901, -9902 or -9903, so the
                        // listener sees a failure even when the network call succeeded. The fields
                        // set above keep their new values, and responseContent keeps its old one.
                        netreason = -9901;
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        netreason = -9902;
                        e2.printStackTrace();
                    } catch (Throwable e3) {
                        netreason = -9903;
                        e3.printStackTrace();
                    }
                }
            }

            // 进行消息回调
            performCallback(netreason, null, null, smsgid, ctime, putContext);
        }
    }


    /**
     * (JNI层回调,勿动): IM 收到消息过滤处理 (由底层异步调用，注意切换UI线程)
     *
     * @param origin       消息来源
     * @param cmdType      命令类型
     * @param subType      子命令类型
     * @param flags        协议标识
     * @param fromID       发送方ID
     * @param targetID     接收方ID
     * @param tid          消息事务ID
     * @param body         消息体
     * @param msgContext   系统消息自定义分发标志
     * @param msgObject    系统用户模型映射
     * @param msgType      IM消息类型
     * @return 消息是否已经被过滤? true(过滤) / false(未过滤)
     */
    public static boolean onIMFilterReceiveMessage(int origin,
                                                   int cmdType,
                                                   int subType,
                                                   int flags,
                                                   String fromID,
                                                   String targetID,
                                                   String tid,
                                                   byte[] body,
                                                   int msgContext,
                                                   int msgObject,
                                                   int msgType) {

        boolean ret = false;
        IMReceiveMessageListener receiveFilter = mGlobalReceiveMessageListener;
        // The global listener gates all filtering. When it is unset nothing is filtered, even for
        // origin 20 with a chatroom listener set.
        if (null == receiveFilter)
            return false;

        // 来源 40 的 100 / 101 类型命令不做过滤
        if (IMMsg.IM_CMDTYPE_SYSTEM == origin) {
            // Commands 100 and 101 from origin 40 are never filtered. They return before the body
            // check, so they pass even with an empty body.
            if (100 == cmdType)
                return false;
            else if (101 == cmdType)
                return false;
        }

        // 判断聊天室消息接收监听器是否存在?  优先将聊天室消息通过单独的监听器进行分发转发
        if (IMMsg.IM_CMDTYPE_ROOM == origin && mChatroomReceiveMessageListener != null) {
            // Origin 20 uses the chatroom listener when one is set. Any other origin, or a missing
            // chatroom listener, keeps the global one.
            receiveFilter = mChatroomReceiveMessageListener;
        }

        // 进行消息过滤
        if (null != body && body.length > 0) {
            // The pending count given to the filter is the dispatcher's current queue size, not a
            // value from the native layer.
            ret = receiveFilter.onIMReceiveMessageFilter
                    (
                            origin,
                            cmdType,
                            subType,
                            flags,
                            fromID,
                            targetID,
                            tid,
                            body,
                            IMMessageDispatcher.getInstance().size(),
                            msgContext,
                            msgObject,
                            msgType
                    );

        } else {
            // A null or empty body counts as filtered and is never shown to a listener.
            ret = true;
        }

        // 消息过滤标志 true(过滤) / false(未过滤)
        return ret;
    }

    /**
     * (JNI层回调,勿动): IM 收到消息处理 (由底层异步调用，注意切换UI线程)
     *
     * @param origin       消息来源
     * @param dbid         数据ID
     * @param cmdType      命令类型
     * @param subType      子命令类型
     * @param fromID       发送方ID
     * @param targetID     接收方ID
     * @param body         消息体
     * @param extend1      扩展字段1
     * @param extend2      扩展字段2
     * @param extend3      扩展字段3
     * @param extend4      扩展字段4
     * @param extend5      扩展字段5
     * @param extend6      扩展字段6
     * @param cmsgid       请求消息ID
     * @param smsgid       服务器消息ID
     * @param sequence     消息序列ID
     * @param ctime        创建时间戳
     * @param stime        发送时间戳
     * @param msgContext   系统消息自定义分发标志
     * @param msgObject    系统用户模型映射
     * @param msgType      IM消息类型
     * @return 0:成功，负数错误代码
     */
    public static int onIMMessageReceived(
            int origin,
            long dbid,
            int cmdType,
            int subType,
            String fromID,
            String targetID,
            byte[] body,
            byte[] extend1,
            byte[] extend2,
            byte[] extend3,
            byte[] extend4,
            byte[] extend5,
            byte[] extend6,
            long cmsgid,
            long smsgid,
            long sequence,
            long ctime,
            long stime,
            int msgContext,
            int msgObject,
            int msgType) {
        // 应用当前配置信息
        IMConfig configObj = null;
        // 执行回调的消息监听器
        IMReceiveMessageListener receiveHandler = mGlobalReceiveMessageListener;

        // 首先判断接收消息监听器是否存在 ?
        if (null == receiveHandler) {
            // Without a global listener nothing is dispatched, not even chatroom messages, though
            // a chatroom listener may be set.
            return -100;
        }

        // 封装生成消息对象
        IMMsg message = new IMMsg();
        message.origin = origin;
        message.dbid = dbid;
        message.cmdType = cmdType;
        message.subType = subType;
        message.fromID = fromID;
        message.toID = targetID;
        message.msgContent = body;
        message.extend1 = extend1;
        message.extend2 = extend2;
        message.extend3 = extend3;
        message.extend4 = extend4;
        message.extend5 = extend5;
        message.extend6 = extend6;
        message.cmsgid = cmsgid;
        message.smsgid = smsgid;
        message.sequence = sequence;
        message.ctime = ctime;
        message.stime = stime;
        message.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD;

        // Chatroom messages go to the chatroom listener when one is set, otherwise to the global
        // one. Private, group, system and event messages always go to the global listener, even
        // when a chatroom listener is set.
        if (message.isChatroomMessage()) {
            receiveHandler = (null != mChatroomReceiveMessageListener ? mChatroomReceiveMessageListener : receiveHandler);
            configObj = LVIMSDK.sharedInstance().getConfig();
            if (null == configObj)
                return -104;

            // fromID + "" turns a null sender into the text "null", so contentEquals gets a
            // non-null argument and does not throw. The codes are: -104 no config, -101 no app
            // user ID, -102 sent by this user, -103 user not logged in.
            String appUID = configObj.mAppUserID;
            if (null == appUID || appUID.isEmpty())
                return -101;
            // 过滤本人发送的消息
            else if (appUID.contentEquals(fromID + ""))
                return -102;
            // 用户未登录状态下的消息过滤
            else if (configObj.isAppUserLoginSuccessed() != true)
                return -103;

        } else if (message.isPrivateMessage() || message.isGroupMessage() || message.isSystemMessage() || message.isEventMessage()) {
            // 用户消息
            receiveHandler = mGlobalReceiveMessageListener;

        } else {
            // 消息类型暂时无法识别
            String extend1Text = null;
            // With a null extend1 the String constructor throws, and the catch leaves extend1Text
            // null, so the log shows "null". The unrecognised message is only logged and returned
            // as handled with 0; no listener sees it.
            try {
                extend1Text = new String(extend1, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (Throwable e3) {
                e3.printStackTrace();
            }

            IMCore.writeLogContent(true, "IM_BRIDGER_DISPATCH_UNKNOW_MESSAGE(" + fromID + "," + targetID + ")(" + cmsgid + "," + smsgid + "," + sequence + "," + extend1Text + ")");
            return 0;
        }

        // 执行消息监听器回调处理
        int ret = IMMessageDispatcher.getInstance().dispatchReceiveMessage(message, msgContext, msgObject, msgType, receiveHandler);
        // A non-zero dispatcher result is shifted down by 10000 so it cannot be confused with this
        // method's own codes, -100 to -104. For example, a dispatcher result of -3 is returned as
        // -10003, and 0 stays 0.
        return ret == 0 ? 0 : (ret - 10000);
    }

    /**
     * (JNI层回调,勿动): IM 连接状态回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param isConnect true: 连接成功, false: 连接错误
     */
    public static void onIMConnectCallback(boolean isConnect) {

    }

    /**
     * (JNI层回调,勿动): IM 授权状态回调处理 (由底层异步调用，注意切换UI线程)
     *
     * @param status        {@link #IM_AUTH_SUCCESSED}->IM鉴权成功; {@link #IM_AUTH_TOKEN_EXPIRED}->IM刷新Token
     * @param httpcode      为 {@link #IM_AUTH_TOKEN_EXPIRED} 时需要刷新配置
     * @param appID         应用ID
     * @param appUserID     应用用户ID
     * @param unreadcount   遗留消息个数
     */
    public static void onIMAuthCallback(int status, int httpcode, String appID, String appUserID, long unreadcount) {

        LVIMSDK.sharedInstance().getConfig();
        // This branch tests httpcode, not status. Any httpcode equal to IM_AUTH_TOKEN_EXPIRED (1)
        // takes it whatever the status is, and no event listener is told. Cache, session and app
        // info are reset but user auth is kept. The server config is dropped and applied again,
        // and only then is the connection closed.
        if (IM_AUTH_TOKEN_EXPIRED == httpcode) {
            IMCore.writeLogContent(true, "IM_AUTH_NEED_REFRESH_CONFIG(" + httpcode + ")");

            boolean isPassive = false;
            boolean isResetSessionData = true;
            boolean isResetAppInfo = true;
            boolean isClearUserAuth = false;
            IMCore.clearCache(isPassive, isResetSessionData, isResetAppInfo, isClearUserAuth);

            // 清理IM全局配置信息
            IMCore.setIMServerConfig(null);

            // 更新IM内部服务器IP信息
            IMCore.applyIMServerConfig();

            // IM SDK 主动断开IM底层连接
            IMCore.disconnect(false);

        } else {
            IMModuleEventListener eventListener = mEventListener;
            if (IM_AUTH_SUCCESSED == status) {
                // IM 模块登录回调
                if (null != eventListener) eventListener.onIMAuthSucceed(appID, appUserID, unreadcount);

                // Only a positive count is pushed to the SDK; zero or a negative count leaves the
                // stored number as it was. The long is narrowed to int, so a count above
                // Integer.MAX_VALUE wraps.
                if (unreadcount > 0) LVIMSDK.sharedInstance().setUnReadMsgNumber((int) unreadcount);

            } else if (IM_AUTH_TOKEN_EXPIRED == status) {
                // For an expired token, the listener gets onIMAuthFailed with must set to true
                // before the cache is wiped. Then everything is cleared, including user auth. The
                // server config is dropped and applied again before the disconnect and the final
                // reset.
                if (null != eventListener)
                    eventListener.onIMAuthFailed(appID, appUserID, status, 0, true);

                // 清理缓存信息
                IMCore.clearCache(true, true, true, true);

                // 清理IM全局配置信息
                IMCore.setIMServerConfig(null);

                // 更新IM内部服务器IP信息
                IMCore.applyIMServerConfig();

                // 断开IM底层连接
                IMCore.disconnect(false);

                // The reset runs last, after the disconnect. The httpcode branch above ends at the
                // disconnect and does not reset.
                IMCore.reset(false, true, true);

            } else {
                // 鉴权失败回调
                if (null != eventListener)
                    eventListener.onIMAuthFailed(appID, appUserID, status, 0, false);

                // Any other status reports a non-mandatory failure and closes the connection, but
                // leaves cache and server config untouched.
                IMCore.disconnect(false);
            }
        }
    }


    /**
     * 监控上报连接状态
     */
    public static void reportConnectState(
            long timestamp,
            long conntype,
            long connstate,
            long nettype,
            long netchangecount,
            long netchangedelay,
            long netchangetype,
            String host,
            String dnsip,
            long port,
            long parse_delay,
            long connect_delay,
            long send_delay,
            long recv_delay,
            long full_delay,
            long report_number,
            String localDns,
            int wifiStrengths,
            int mobileStrengths) {
        // Returning here avoids building the state object when nobody listens.
        if (null == mReportListener) return;

        // 封装报告数据
        IMReportConnState state = new IMReportConnState();
        state.timestamp = timestamp;
        state.conntype = conntype;
        state.connstate = connstate;
        state.nettype = nettype;
        state.netchangecount = netchangecount;
        state.netchangedelay = netchangedelay;
        state.netchangetype = netchangetype;
        state.host = host;
        state.dnsip = dnsip;
        state.port = port;
        state.parse_delay = parse_delay;
        state.connect_delay = connect_delay;
        state.send_delay = send_delay;
        state.recv_delay = recv_delay;
        state.full_delay = full_delay;
        state.report_number = report_number;

        state.localDns = localDns;
        state.wifiStrengths = wifiStrengths;
        state.mobileStrengths = mobileStrengths;

        // 进行监听器回调
        IMReportListener reportHandler = mReportListener;
        if (null != reportHandler) reportHandler.onIMReportConnectState(state);
    }


    /**
     * 监控上报消息状态
     *
     * @param state 消息状态
     */
    public static void reportMessageState(String state) {
        // Null or empty input returns at once, before any parsing.
        if (null == state || state.isEmpty()) return;

        final Map<String, String> stateMap = IMJsonHelper.toStringKVMap(state);
        // Input that does not parse to a non-empty map is dropped without a report.
        if (null == stateMap || stateMap.isEmpty()) return;

        // 配置信息为空时不上报
        IMConfig configObj = LVIMSDK.sharedInstance().getConfig();
        // A message state is dropped when the SDK has no config, even with a listener set. The
        // "rurl" key is removed before the map reaches the listener.
        if (null == configObj)
            return;

        // 清除冗余信息
        stateMap.remove("rurl");

        // 进行监听器回调
        IMReportListener reportHandler = mReportListener;
        if (null != reportHandler) reportHandler.onIMReportMessageState(stateMap);
    }


    /**
     * 执行消息发送成功或者失败信息回调
     *
     * @param code     回调状态码
     * @param message  回调错误描述
     * @param tid      回调事务ID
     * @param smsgid   回调消息ID
     * @param ctime    回调消息创建时间戳
     * @param putCTX   回调参数上下文对象
     */
    public static void performCallback(final int code, final String message, final String tid, final long smsgid, final long ctime, final IMSendMessageContext putCTX) {
        // 回调上下文参数不能为空
        if (null == putCTX) return;

        // 获得回调监听器参数
        IMSendMessageListener tempListener = putCTX.listener;
        // 监听器为空处理
        if (null == tempListener) return;

        // 获得回调上下文参数
        final Object userContext = putCTX.context;
        // 回调监听器置空
        putCTX.listener = null;

        // The listener was cleared from the context just above, so one context fires at most once.
        // Any later callback with the same context stops at the null-listener check. The local
        // copies keep the listener and user context alive for a deferred run.
        if (putCTX.isRunOnUIThread) {
            // 供UI线程回调使用的引用
            final IMSendMessageListener listener = tempListener;
            final IMSendMessageContext ctx = putCTX;
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    // 普通消息处理
                    if (!ctx.isHttpMessage) {
                        listener.onIMSendMessageCallback(code, tid, ctx.msg, userContext);

                    } else {
                        listener.onIMSendMessageCallback(code, tid, ctx.msg, userContext);
                    }
                }
            };

            // 切换到UI主线程执行回调
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The runnable runs later on the main looper, after this method has returned. It reads
            // ctx.msg at that time, so the listener sees any change made to the message in
            // between.
            mainHandler.post(request);

        } else {
            tempListener.onIMSendMessageCallback(code, tid, putCTX.msg, userContext);
        }
    }
}
