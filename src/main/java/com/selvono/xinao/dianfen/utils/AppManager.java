package com.selvono.xinao.dianfen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selvono.xinao.dianfen.activity.LoginActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;

import java.util.Stack;

/**
 * The stack of the app's open activities; activities add themselves when they start.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Takes the activity off the stack and finishes it.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Starts an activity; from a context that is not an activity it starts in a new task.
     */
    public void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Closes every activity. With exit the app's process ends; without it the login screen opens
     * in a fresh task.
     */
    public void AppExit(Context context, boolean exit) {
        finishAllActivity();
        if (exit) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Forgets the update the user chose to skip and the finished-download mark, so the next check
     * offers the newest version again.
     */
    public void cleanVersionStatus() {
        PreferenceUtils preferences = PreferenceUtils.getInstance();
        String ignoredVersion = preferences.getString("version_name", "");
        if (!ignoredVersion.isEmpty()) {
            preferences.remove(ignoredVersion);
        }
        preferences.remove("version_name");
        preferences.remove(PubConstant.VERSION_UPDATE);
    }
}
