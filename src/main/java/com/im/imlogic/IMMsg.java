/*
 * Holds one chat message as a set of public fields. Static builders check their arguments and fill
 * in a private, group, event or chat room message, and predicates classify a message by cmdType
 * and subType. Text arguments are stored as UTF-8 bytes through the setters: the message type goes
 * in extend1, push content in extend2 and the sender profile in extend3. getMsgType, getMsgContent
 * and getPushContent decode them back. Builders return null instead of throwing when an argument
 * is rejected, fromJsonObject fills the same fields from a JSON object, and toString prints them
 * for debugging.
 */
package com.im.imlogic;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * All fields are public and mutable. A new instance starts with cmdType and subType at -1, which
 * invalid() reports as unset, and with every byte array null.
 */
public final class IMMsg {
    /**聊天消息类型*/
    //--------------cmdType-1个字节-----------------
    public final static int IM_CMDTYPE_PRIVATE = 10;//私聊协议
    public final static int IM_CMDTYPE_GROUP = 11;//群聊协议
    public final static int IM_CMDTYPE_ROOM = 20;//聊天室协议
    public final static int IM_CMDTYPE_EVENT = 30;//事件协议
    public final static int IM_CMDTYPE_SYSTEM = 40;//系统协议
    public final static int IM_CMDTYPE_GATEWAY = 60;//网关协议

    //--------------subType-1个字节-----------------
    //10/11/20三个cmdtype可用该字段
    public final static int IM_SUBTYPE_TEXT = 0;//文本消息
    public final static int IM_SUBTYPE_IMAGE = 1;//图片消息
    public final static int IM_SUBTYPE_AUDIO = 2;//音频消息
    public final static int IM_SUBTYPE_VIDEO = 3;//视频消息

    /**
     * Only buildChatRoomMessage sets this value. It lies outside 0..3, so a chat room message
     * fails the subType range checks of the private, group and event validity predicates.
     */
    public final static int IM_SUBTYPE_ROOMDIY = 80;//聊天室可使用自定义消息(用户的原有cmdtype不变，subtype字段默认填为80)

    public final static int IM_SUBTYPE_PULL_LOG = 100;//拉取本地日志
    public final static int IM_SUBTYPE_DEBUG = 101;//进行一些内部调试

    /**
     * 消息发送状态定义
     */
    public enum LVIM_MESSAGE_SEND_STATE
    {
        /**
         * The number given to each constant is what value() returns and what getEnumByValue maps
         * back, so a state can be stored as a plain int.
         */
        LVIM_MESSAGE_SENDING(0),//正在发送

        LVIM_MESSAGE_FAILED(1),//发送失败

        LVIM_MESSAGE_SENT_SUCC_UNREAD(2),//发送成功，对方未读

        LVIM_MESSAGE_SENT_SUCC_READ(3),//发送成功，对方已读

        LVIM_MESSAGE_RECEIVED_UNREAD(4),//已收到，本地未读

        LVIM_MESSAGE_RECEIVED_READ(5);//已收到，本地已读

        public int value() {
            return this.value;
        }

        /**
         * Maps a stored int back to its state. Any value outside 0..5, for example 7 or -1, falls
         * through to the default branch and yields LVIM_MESSAGE_SENDING rather than null.
         */
        public static LVIM_MESSAGE_SEND_STATE getEnumByValue(int value) {
            LVIM_MESSAGE_SEND_STATE res = LVIM_MESSAGE_SENDING;
            switch (value){
                case 0:res = LVIM_MESSAGE_SENDING;break;
                case 1:res = LVIM_MESSAGE_FAILED;break;
                case 2:res = LVIM_MESSAGE_SENT_SUCC_UNREAD;break;
                case 3:res = LVIM_MESSAGE_SENT_SUCC_READ;break;
                case 4:res = LVIM_MESSAGE_RECEIVED_UNREAD;break;
                case 5:res = LVIM_MESSAGE_RECEIVED_READ;break;
                default: break;
            }
            return res;
        }
        /**
         * This field is public and non-final, so code can change the number a constant reports,
         * while getEnumByValue keeps matching on the fixed numbers in its switch.
         */
        public int value;
        private LVIM_MESSAGE_SEND_STATE(int value) {
            this.value = value;
        }
    }

    /**********************************构建IMMessage******************************************/

    public int origin;
    public long dbid;
    /**
     * fromJsonObject fills this from the JSON key "readed", and it is 0 when the key is absent.
     */
    public int isReaded = 0;
    /**
     * -1 marks an unset message, and invalid() treats any negative cmdType as invalid.
     */
    public int cmdType = -1;
    public int subType = -1;
    /**
     * No builder sets fromID; only fromJsonObject fills it, from the key "from".
     */
    public String fromID;
    public String toID;
    /**
     * Holds the raw UTF-8 bytes of the body; setMsgContent writes it and getMsgContent decodes it.
     */
    public byte[] msgContent;
    public byte[] extend1;///语义化的消息类型
    public byte[] extend2;///推送文字
    public byte[] extend3;///后台透传字段
    public byte[] extend4;///发起方用户信息(例如头像,名称)
    public byte[] extend5;///应用上层透传消息，stype=60使用
    public byte[] extend6;///文件名字
    /**
     * fromJsonObject reads cmsgid from "cMsgId" and smsgid from "msgId". The builders leave both
     * at 0.
     */
    public long cmsgid;
    public long smsgid;
    public long sequence;
    /**
     * fromJsonObject reads ctime from "clientTime" and stime from "serverTime", both as longs
     * defaulting to 0.
     */
    public long ctime;
    public long stime;
    public String requestID;
    /**
     * setPushTitle writes this field, and fromJsonObject calls it with the "title" key. The
     * builders instead store their pushTitle argument in extend6.
     */
    public byte[] pushTitle;///推送标题
    public String tempLocalPath;///用于处理如果上层使用本地路径作为content的情况，不需要转译

    public int httpResponseCode;/// http下载响应码
    public int serviceResponseCode;/// 云服务响应码
    public String responseContent;/// 响应内容，用于显示给用户
    public String hpath;/// 文件上传成功后返回的http路径
    //用于profile
    public long hdelay;
    public long sdelay;
    public long qdelay;

    /**
     * Stays null until something assigns it, since no method in this class sets it.
     */
    public LVIM_MESSAGE_SEND_STATE send_state;
    /*
    * 适用场景：1V1,群聊端
    * 构建文本消息，音频消息，视频消息，图片消息
    * sType:{IM_SUBTYPE_TEXT, IM_SUBTYPE_IMAGE, IM_SUBTYPE_VIDEO, IM_SUBTYPE_AUDIO}
    * toID:指定发给谁(群聊timeid)
    * msgType:消息内容: 分为基本类型:(text.speex.wav.png.jpg.gif.mp4.bin),用户扩展类型:(lv.push.**.**)
    * msgContent:聊天消息内容
    * extend1[Override]:推送内容
    * extend2:后台透传字段
    * extend3:发起者profile使用
    * extend4:应用上层透传字段
    * extend5[Override]:关键字优先级
    * pushTitle:推送标题
*/
    public static IMMsg buildTextPrivateMessage(String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4, String extend5, String pushTitle) {
        // The four typed builders differ only in the subType they pass, so all checking and field
        // filling happen in buildPrivateMessage.
        return buildPrivateMessage(IM_SUBTYPE_TEXT, toID, msgType, msgContent, extend, extend3, extend4, extend5, pushTitle);
    }
    public static IMMsg buildImagePrivateMessage(String toID, String msgType, String msgContent, LVPushContent extend , String extend3, byte[] extend4, String extend5, String pushTitle) {
        return buildPrivateMessage(IM_SUBTYPE_IMAGE, toID, msgType, msgContent, extend, extend3, extend4, extend5, pushTitle);
    }
    public static IMMsg buildAudioPrivateMessage(String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4, String extend5, String pushTitle) {
        return buildPrivateMessage(IM_SUBTYPE_AUDIO, toID, msgType, msgContent, extend, extend3, extend4, extend5, pushTitle);
    }
    public static IMMsg buildVideoPrivateMessage(String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4, String extend5, String pushTitle) {
        return buildPrivateMessage(IM_SUBTYPE_VIDEO, toID, msgType, msgContent, extend, extend3, extend4, extend5, pushTitle);
    }

    /**
     * Returns null when sType is outside 0..3 or when toID, msgType or msgContent is null or
     * empty. For example, sType IM_SUBTYPE_ROOMDIY (80) fails the first check.
     */
    public static IMMsg buildPrivateMessage(int sType, String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4, String extend5, String pushTitle) {
        if (sType < IM_SUBTYPE_TEXT || sType > IM_SUBTYPE_VIDEO)
            return null;
        if (toID == null || toID.isEmpty())
            return null;
        if (msgType == null || msgType.isEmpty())
            return null;
        if (msgContent == null || msgContent.isEmpty())
            return null;

        IMMsg request = new IMMsg();
        request.cmdType = IM_CMDTYPE_PRIVATE;
        request.subType = sType;
        request.toID = toID;
        request.setMsgType(msgType);
        request.setMsgContent(msgContent);
        // extend2 is written only when a push object is given; otherwise it keeps its default
        // null.
        if (extend != null)
            request.setPushContent(extend.toJson());
        // setExtend3 turns a null or empty string into a null extend3, so the sender profile is
        // simply absent.
        request.setExtend3(extend3);
        // The given array reference is stored as is, so later changes to the caller's array show
        // up in the message.
        request.extend4 = extend4;
        // Cleared first so that a failed conversion leaves null, which the check below turns into
        // a null result.
        request.extend5 = null;
        if (!TextUtils.isEmpty(extend5)) {
            try {
                request.extend5 = extend5.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // extend5 can be null here only if getBytes threw, and in that case the whole build is
            // abandoned rather than returning a message without extend5.
            if (request.extend5 == null)
                return null;
        }
        request.extend6 = null;
        // pushTitle is encoded into extend6, not into the pushTitle field that setPushTitle
        // writes.
        if (!TextUtils.isEmpty(pushTitle)) {
            try {
                request.extend6 = pushTitle.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (request.extend6 == null)
                return null;
        }
        return request;
    }

    /**
     * Checks sType, toID and msgContent like buildPrivateMessage but not msgType. With a null or
     * empty msgType, setMsgType leaves extend1 null, so the result reports invalid() as true.
     * extend5 and extend6 are always null here.
     */
    public static IMMsg buildGroupMessage(int sType, String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4) {
        if (sType < IM_SUBTYPE_TEXT || sType > IM_SUBTYPE_VIDEO)
            return null;
        if (toID == null || toID.isEmpty())
            return null;
        if (msgContent == null || msgContent.isEmpty())
            return null;

        IMMsg request = new IMMsg();
        request.cmdType = IM_CMDTYPE_GROUP;
        request.subType = sType;
        request.toID = toID;
        request.setMsgType(msgType);
        request.setMsgContent(msgContent);
        if (extend != null)
            request.setPushContent(extend.toJson());
        request.setExtend3(extend3);
        request.extend4 = extend4;
        request.extend5 = null;
        request.extend6 = null;
        return request;
    }
    /*
    * 适用场景：事件消息
    * toID:被操作者(被加群者)
    * msgType:"lv.event.xxx"(加群，退群，加好友，被屏蔽，被撤回)
    * msgContent:聊天消息内容
    * extend1:推送内容
    * extend2:后台透传字段
    * extend3:发起者profile使用
    * extend4:应用上层透传字段
    * extend5:关键字优先级
    * pushTitle:推送标题
*/
    public static IMMsg buildEventMessage(String toID, String msgType, String msgContent, LVPushContent extend, String extend3, byte[] extend4, String extend5, String pushTitle) {
        // Runs the same checks as buildPrivateMessage except the subType range, because the
        // subtype is fixed below.
        if (toID == null || toID.isEmpty())
            return null;
        if (msgType == null || msgType.isEmpty())
            return null;
        if (msgContent == null || msgContent.isEmpty())
            return null;

        IMMsg request = new IMMsg();
        request.cmdType = IM_CMDTYPE_EVENT;
        // Fixed at 0 (IM_SUBTYPE_TEXT), so the result passes the subType range in
        // isValidEventMessage and isTextContent returns true.
        request.subType = 0;
        request.toID = toID;
        request.setMsgType(msgType);
        request.setMsgContent(msgContent);
        if (extend != null)
            request.setPushContent(extend.toJson());
        request.setExtend3(extend3);
        request.extend4 = extend4;
        request.extend5 = null;
        // extend5 and pushTitle follow the same encode-or-return-null rule as in
        // buildPrivateMessage.
        if (!TextUtils.isEmpty(extend5)) {
            try {
                request.extend5 = extend5.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (request.extend5 == null)
                return null;
        }
        request.extend6 = null;
        if (!TextUtils.isEmpty(pushTitle)) {
            try {
                request.extend6 = pushTitle.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (request.extend6 == null)
                return null;
        }
        return request;
    }

    /*
    * 适用场景：聊天室端
    * 构建私有化聊天室消息，完全由用户自行定义消息格式(唯一)
    * toID:指定发给哪个聊天室
    * msgType:第三方定义,
    * msgContent
*/
    public static IMMsg buildChatRoomMessage(String toID,  String msgType, String msgContent) {
        // All three strings are required. The push, profile and extend2 to extend6 fields are
        // never set here, so they stay null.
        if (toID == null || toID.isEmpty())
            return null;
        if (msgType == null || msgType.isEmpty())
            return null;
        if (msgContent == null || msgContent.isEmpty())
            return null;

        IMMsg request = new IMMsg();
        request.cmdType = IM_CMDTYPE_ROOM;
        // The subtype is always IM_SUBTYPE_ROOMDIY, whatever msgType says.
        request.subType = IMMsg.IM_SUBTYPE_ROOMDIY;
        request.toID = toID;
        request.setMsgType(msgType);
        request.setMsgContent(msgContent);
        return request;
    }

    /***********************************类型判断****************************************/
    public boolean invalid() {
        // A message counts as invalid when cmdType is still negative (the default -1) or when
        // extend1 holds no message type. The body in msgContent is not checked.
        if (cmdType < 0)
            return true;
        if (extend1 == null || extend1.length <= 0)
            return true;
        return false;
    }
    public String getMsgType() {
        if (extend1 != null && extend1.length > 0) {
            try {
                return new String(extend1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isChatroomMessage() {
        if (IM_CMDTYPE_ROOM == cmdType)
            return true;
        return false;
    }
    /**
     * Unlike the other validity checks, this one also tests cmdType, so it alone is enough to
     * accept a chat room message. subType is not checked.
     */
    public boolean isValidChatroomMessage() {
        if (IM_CMDTYPE_ROOM != cmdType)
            return false;
        if (toID == null || toID.isEmpty())
            return false;
        if (extend1 == null || extend1.length <= 0)
            return false;
        return true;
    }

    public boolean isPrivateMessage() {
        if (IM_CMDTYPE_PRIVATE == cmdType)
            return true;
        return false;
    }
    /**
     * Checks subType, toID and extend1 but not cmdType, so a group or event message with the same
     * fields also passes. Only isPrivateMessage tells the kinds apart.
     */
    public boolean isValidPrivateMessage() {
        if (subType < IM_SUBTYPE_TEXT || subType > IM_SUBTYPE_VIDEO)
            return false;
        if (toID == null || toID.isEmpty())
            return false;
        if (extend1 == null || extend1.length <= 0)
            return false;
        return true;
    }

    public boolean isGroupMessage() {
        if (IM_CMDTYPE_GROUP == cmdType)
            return true;
        return false;
    }
    /**
     * Runs the same three checks as isValidPrivateMessage, so the two return the same result for
     * any message; only isGroupMessage distinguishes a group message.
     */
    public boolean isValidGroupMessage() {
        if (subType < IM_SUBTYPE_TEXT || subType > IM_SUBTYPE_VIDEO)
            return false;
        if (toID == null || toID.isEmpty())
            return false;
        if (extend1 == null || extend1.length <= 0)
            return false;
        return true;
    }

    public boolean isEventMessage() {
        if (IM_CMDTYPE_EVENT == cmdType)
            return true;
        return false;
    }
    /**
     * Runs the same three checks again. A message from buildEventMessage has subType 0, so it
     * passes whenever toID and extend1 are non-empty.
     */
    public boolean isValidEventMessage() {
        if (subType < IM_SUBTYPE_TEXT || subType > IM_SUBTYPE_VIDEO)
            return false;
        if (toID == null || toID.isEmpty())
            return false;
        if (extend1 == null || extend1.length <= 0)
            return false;
        return true;
    }

    public boolean isSystemMessage() {
        if (IM_CMDTYPE_SYSTEM == cmdType)
            return true;
        return false;
    }

    public boolean isGatewayMessage() {
        if (IM_CMDTYPE_GATEWAY == cmdType)
            return true;
        return false;
    }

    /**
     * These four test subType alone. For a chat room message (subType 80) all of them are false,
     * while a system or gateway message with subType 0 counts as text.
     */
    public boolean isTextContent() {
        return (subType == IM_SUBTYPE_TEXT);
    }
    public boolean isImageContent() {
        return (IM_SUBTYPE_IMAGE == subType);
    }
    public boolean isAudioContent() {
        return (IM_SUBTYPE_AUDIO == subType);
    }
    public boolean isVideoContent() {
        return (IM_SUBTYPE_VIDEO == subType);
    }

    /***********************************get/set****************************************/
    public void setMsgType(String msgType) {
        // A null or empty msgType clears extend1, which makes invalid() true. If encoding throws,
        // the previous extend1 is kept.
        if (msgType == null || msgType.isEmpty()) {
            extend1 = null;
        } else {
            try {
                extend1 = msgType.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void setMsgContent(String msgContent) {
        // Unlike setMsgType, an empty argument returns without touching msgContent, so an earlier
        // body is kept rather than cleared.
        if (msgContent == null || msgContent.isEmpty()) {
            return;
        } else {
            try {
                this.msgContent = msgContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
    public String getMsgContent() {
        // Returns null both when there is no body and when decoding throws, so callers cannot tell
        // the two cases apart.
        if (msgContent != null && msgContent.length > 0) {
            try {
                return new String(msgContent, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return null;
    }

    public void setExtend3(String extend3) {
        // A null or empty argument clears extend3, in the same way that setMsgType clears extend1.
        if (extend3 == null || extend3.length() <= 0) {
            this.extend3 = null;
        } else {
            try {
                this.extend3 = extend3.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void setPushTitle(String pushTitle) {
        if (pushTitle == null || pushTitle.isEmpty()) {
            this.pushTitle = null;
        } else {
            try {
                this.pushTitle = pushTitle.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void setPushContent(String pushContent) {
        // An empty argument clears extend2. The builders pass the JSON text of an LVPushContent
        // here.
        if (pushContent == null || pushContent.isEmpty()) {
            extend2 = null;
        } else {
            try {
                extend2 = pushContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public String getPushContent() {
        // Decodes extend2 back to text, returning null when extend2 is null or empty or decoding
        // throws.
        if (extend2 != null && extend2.length > 0) {
            try {
                return new String(extend2, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return null;
    }

    /*****************************JSONObject****************************************************/
    public static IMMsg fromJsonObject(JSONObject json) {
        // The instance is created before the null check, but a null json still yields null.
        IMMsg msg = new IMMsg();
        String strTemp = null;

        if (json == null) {
            return null;
        }
        //base
        msg.isReaded = json.optInt("readed");
        msg.cmdType = json.optInt("type");
        msg.subType = json.optInt("subType");
        msg.fromID = json.optString("from");
        msg.toID = json.optString("to");
        msg.cmsgid = json.optLong("cMsgId");
        msg.smsgid = json.optLong("msgId");
        msg.sequence = json.optLong("sequence");
        msg.ctime = json.optLong("clientTime");
        msg.stime = json.optLong("serverTime");
        //data
        msg.setMsgContent(json.optString("content"));
        msg.setMsgType(json.optString("extend1"));
        msg.setPushContent(json.optString("extend2"));
        msg.setPushTitle(json.optString("title"));
        msg.setExtend3(json.optString("extend3"));

        // extend4 to extend6 have no setters and are encoded inline. Each is assigned only for a
        // non-empty string and stays null otherwise.
        strTemp = json.optString("extend4");
        if (!TextUtils.isEmpty(strTemp)) {
            try {
                msg.extend4 = strTemp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        strTemp = json.optString("extend5");
        if (!TextUtils.isEmpty(strTemp)) {
            try {
                msg.extend5 = strTemp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        strTemp = json.optString("extend6");
        if (!TextUtils.isEmpty(strTemp)) {
            try {
                msg.extend6 = strTemp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return msg;
    }

    /*****************************debug****************************************************/
    @Override
    public String toString() {
        // msgContent and extend1 are decoded as text through their getters. extend2 to extend6 and
        // pushTitle print as numeric byte lists through Arrays.toString.
        return "IMMsg{" +
                "origin=" + origin +
                ", dbid=" + dbid +
                ", isReaded=" + isReaded +
                ", cmdType=" + cmdType +
                ", subType=" + subType +
                ", fromID='" + fromID + '\'' +
                ", toID='" + toID + '\'' +
                ", msgContent=" + getMsgContent() +
                ", extend1=" + getMsgType() +
                ", extend2=" + Arrays.toString(extend2) +
                ", extend3=" + Arrays.toString(extend3) +
                ", extend4=" + Arrays.toString(extend4) +
                ", extend5=" + Arrays.toString(extend5) +
                ", extend6=" + Arrays.toString(extend6) +
                ", cmsgid=" + cmsgid +
                ", smsgid=" + smsgid +
                ", sequence=" + sequence +
                ", ctime=" + ctime +
                ", stime=" + stime +
                ", requestID='" + requestID + '\'' +
                ", pushTitle=" + Arrays.toString(pushTitle) +
                ", tempLocalPath='" + tempLocalPath + '\'' +
                ", httpResponseCode=" + httpResponseCode +
                ", serviceResponseCode=" + serviceResponseCode +
                ", responseContent='" + responseContent + '\'' +
                ", hpath='" + hpath + '\'' +
                ", hdelay=" + hdelay +
                ", sdelay=" + sdelay +
                ", qdelay=" + qdelay +
                ", send_state=" + send_state +
                '}';
    }
}
