package com.evterio.access.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The access library's preferences file (named after the app's package).
 */
public class PreferenceUtils {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
