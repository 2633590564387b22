/*
 * Sends info messages to Logcat under one shared tag.
 */
package com.enn.builtincamera.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "builtincamera";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
