/*
 * Plain Gson target for the decrypted config: an im section holding app id, key and URL strings.
 */
package com.im.configManager;

import java.io.Serializable;

public class LVConfigInfo implements Serializable {
    public ConfigIm im;

    public class ConfigIm  implements Serializable  {
        public String app_id = "";
        public String app_key = "";
        public String url = "";
    }
}
