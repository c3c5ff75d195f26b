package com.im.configManager;

import a.a.e;

import org.json.JSONObject;

public class LVConfigManager {

    public static LVConfigInfo project_info;

    public static LVConfigInfo loadLocalConfig(String project_code,
                                               String project_channel) {

        e gson = new e();

        try {
            JSONObject obj = LVConfigUtil.readAesFile(project_code, project_channel);

            // Null means decoding, decryption or parsing failed. project_info then keeps its
            // earlier value.
            if (obj == null) return null;
            LVConfigInfo conf = gson.a(obj.toString(), LVConfigInfo.class);
            // Assigned only after a successful parse.
            project_info = conf;
            return LVConfigManager.project_info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
