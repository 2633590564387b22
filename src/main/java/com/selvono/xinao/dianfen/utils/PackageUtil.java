/*
 * Launches other installed apps through their launcher intents. There are two overloads: one for
 * any context, and one for an activity that passes string extras.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Opens other installed apps by their package name.
 */
public class PackageUtil {

    public static void startAppByPackageName(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent means the package is not installed or has no launcher activity. The
        // method then returns quietly without starting anything.
        if (intent == null) {
            return;
        }
        // A new task is required here because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the app with the given values as string extras.
     */
    public static void startAppByPackageName(Activity activity, String packageName, Map<String, String> arguments) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        // A null map starts the app with no extras, and each entry becomes one string extra.
        if (arguments != null) {
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        activity.startActivity(intent);
    }
}
