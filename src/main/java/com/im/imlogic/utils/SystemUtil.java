/*
 * Reads the device's Android ID from the secure settings through a context's content resolver.
 */
package com.im.imlogic.utils;

import android.content.Context;
import android.provider.Settings;

public final class SystemUtil {
    /**
     * The device's ANDROID_ID, or null without a context.
     */
    public static String getAndroidIDstring(Context context) {
        if (null == context) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
