/*
 * Loads the config by having LVConfigUtil decrypt and parse it, maps the JSON onto LVConfigInfo
 * with Gson, and caches the result.
 */
package com.im.configManager;

import com.google.gson.Gson;

import org.json.JSONObject;

public class LVConfigManager {

    /**
     * Last successfully loaded config; a failed load returns null and leaves this unchanged.
     */
    public static LVConfigInfo project_info;

    public static LVConfigInfo loadLocalConfig(String project_code,
                                               String project_channel) {

        Gson gson = new Gson();

        try {
            JSONObject obj = LVConfigUtil.readAesFile(project_code, project_channel);

            if (obj == null) return null;
            project_info = gson.fromJson(obj.toString(), LVConfigInfo.class);
            return LVConfigManager.project_info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
