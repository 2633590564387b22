/*
 * Tracks the foreground activity as a lifecycle-callback singleton. The created and resumed events
 * both replace the weak reference, and a destroyed event clears it only when the destroyed
 * activity is the tracked one. Only the created, resumed and destroyed events have bodies.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in front. The Application registers it for the activity lifecycle.
 */
public class ActivityUtil implements Application.ActivityLifecycleCallbacks {

    private static ActivityUtil instance;
    /**
     * A weak reference, so the long-lived singleton does not keep a finished activity in memory.
     * get() can therefore return null once it has been collected.
     */
    private WeakReference<Activity> currentActivity;

    public static synchronized ActivityUtil getInstance() {
        if (instance == null) {
            instance = new ActivityUtil();
        }
        return instance;
    }

    /**
     * The last activity created or resumed that is not destroyed, or null.
     */
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume also updates the reference, so returning to an older activity makes it current
        // again. Recording it at creation covers the time before its first resume.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an activity in the background leaves the current one in place. For example,
        // if A is current and B is destroyed, A stays.
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }
}
