/*
 * Wraps android.util.Log with a global on/off switch and with tags taken from an object's class.
 */
package com.im.imlogic.utils;

import android.util.Log;

/**
 * The SDK's Android log lines. Nothing is written while willLog is off; an Object tag logs under
 * its class name.
 */
public final class LvImLogs {
    /**
     * Volatile, so a switch set on one thread is seen by loggers on others.
     */
    public static volatile boolean willLog = true;

    public static void d(Object tag, String msg) {
        d(tagOf(tag), msg);
    }

    public static void d(String tag, String msg) {
        if (willLog) {
            // String.valueOf turns a null message into "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(Object tag, String msg) {
        e(tagOf(tag), msg);
    }

    public static void e(String tag, String msg) {
        if (willLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    private static String tagOf(Object tag) {
        // An IMLogic instance, for example, logs under "IMLogic".
        return null == tag ? "null" : tag.getClass().getSimpleName();
    }
}
