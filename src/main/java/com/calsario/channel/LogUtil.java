/*
 * Thin static wrappers that pass each tag and message straight to android.util.Log at the matching
 * level, so SDK code logs through one class. The Throwable form of w logs the exception itself.
 */
package com.calsario.channel;

import android.util.Log;

/**
 * Writes the SDK's log lines through android.util.Log. Callers gate verbose output on
 * Constants.sOpenLog.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
