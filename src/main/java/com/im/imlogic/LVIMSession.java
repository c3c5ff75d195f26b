/*
 * Holds a conversation's unread message count and its most recent IMMsg, available both through
 * accessors and as public fields.
 */
package com.im.imlogic;

public class LVIMSession {

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public IMMsg getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(IMMsg lastMsg) {
        this.lastMsg = lastMsg;
    }

    public int unreadCount;
    public IMMsg lastMsg;
}
