/*
 * Holds a push title and text and renders them as one JSON object string.
 */
package com.im.imlogic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push title and text that an app attaches to a message; the builders store toJson() as the
 * message's push content (extend2).
 */
public class LVPushContent {
    public String title;
    public String content;

    public LVPushContent(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /**
     * {"title":…,"content":…}; a null field is left out.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // The catch still returns what was built, so toJson never throws; with both fields
            // null it gives {}.
            json.putOpt("title", title);
            json.putOpt("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
