/*
 * Wraps Log with one fixed tag and a static switch that starts off, so messages are dropped until
 * setEnabled(true) is called.
 */
package com.teldevo.support.utils;

import android.util.Log;

public class LogUtils {
    private static boolean enabled;
    private static final String TAG = "DaiKe";

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    public static void e(String msg) {
        if (enabled)
            Log.e(TAG, msg);
    }

    public static void d(String msg) {
        if (enabled)
            Log.d(TAG, msg);
    }
}
