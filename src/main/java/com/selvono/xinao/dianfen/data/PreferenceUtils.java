/*
 * Wraps one SharedPreferences file with typed getters and putters, and keeps the signed-in user
 * there as a single JSON string. getInstance lazily creates one shared instance, but it holds no
 * state: every call fetches the preferences again through AppContext, so the application context
 * must exist before any read or write.
 */
package com.selvono.xinao.dianfen.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.entity.UserInfo;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class PreferenceUtils {

    private static final String USER_INFO = "user_info";

    private static PreferenceUtils mInstance;

    public static synchronized PreferenceUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceUtils();
        }
        return mInstance;
    }

    private SharedPreferences preferences() {
        Context context = AppContext.getInstance();
        // packageName + "_preferences" is the name the platform's default shared preferences use,
        // so these values live in that same file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a get straight
        // after a put already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void putBoolen(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public void clear() {
        // This also drops the saved user, because it lives in the same file under user_info.
        preferences().edit().clear().apply();
    }

    public boolean isContains(String key) {
        return preferences().contains(key);
    }

    /**
     * Keeps the signed-in user as JSON.
     */
    public void saveUserInfo(UserInfo userInfo) {
        putString(USER_INFO, new Gson().toJson(userInfo));
    }

    /**
     * The saved user, or null when none is saved.
     */
    public UserInfo getUserInfo() {
        String json = getString(USER_INFO, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, UserInfo.class);
    }
}
