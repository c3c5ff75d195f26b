/*
 * Holds the state of one room decoded from a JSON body with the keys rid, rstate and rlistener. It
 * then answers whether that state is valid and which numbered stage (1 to 6, creating through
 * leaved) it is in.
 */
package com.im.imlogic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IMRoomState {

    public String mRoomID;      // 房间 ID 字符串
    public int mRoomState;      // 房间状态
    public long mRoomListener;  // 房间唯一标识

    /**
     * An empty body or unparseable JSON leaves every field as it was. After a successful parse, a
     * missing key still overwrites its field: rid becomes null, rstate becomes -1 and rlistener
     * becomes 0.
     */
    public void fromJsonString(final String body) {
        // if null
        if (TextUtils.isEmpty(body)) {
            return;
        }

        // json
        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject(body);
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.getStackTrace();
        }

        // empty
        if (jsonBody == null) {
            return;
        }

        // room
        this.mRoomID = jsonBody.optString("rid", null);
        this.mRoomState = jsonBody.optInt("rstate", -1);
        this.mRoomListener = jsonBody.optLong("rlistener", 0);
    }

    /**
     * A missing rid or rstate therefore reads as invalid.
     */
    public boolean isInvalid() {
        // id
        if (TextUtils.isEmpty(this.mRoomID)) {
            return true;
        }

        // state: valid states are 1..6
        if (this.mRoomState <= 0 ||
                this.mRoomState >= 7) {
            return true;
        }

        // return valid
        return false;
    }

    public boolean isCreating() {
        return 1 == this.mRoomState;
    }

    public boolean isCreated() {
        return 2 == this.mRoomState;
    }

    public boolean isJoining() {
        return 3 == this.mRoomState;
    }

    public boolean isJoined() {
        return 4 == this.mRoomState;
    }

    public boolean isLeaving() {
        return 5 == this.mRoomState;
    }

    public boolean isLeaved() {
        return 6 == this.mRoomState;
    }
}
