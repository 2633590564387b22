/*
 * Pushes a count onto the app's launcher icon by picking one of four routes from the maker string
 * the device reports: a call into a launcher content provider, two maker-specific broadcasts, or a
 * generic badge broadcast. Each call looks up the launcher activity afresh and fails quietly, so
 * callers need not check the device first.
 */
package com.selvono.xinao.dianfen.badgenumber;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Sets the count on the app's launcher icon, the way each maker's launcher takes it: Huawei
 * and Honor through their launcher's provider, vivo and OPPO by their broadcasts, other
 * launchers by the common BADGE_COUNT_UPDATE broadcast. Launchers without badges ignore it.
 */
public class BadgeNumberManager {

    private final Context mContext;

    private BadgeNumberManager(Context context) {
        // The application context is kept instead of the given one, so a manager held for a long
        // time does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    public static BadgeNumberManager from(Context context) {
        return new BadgeNumberManager(context);
    }

    /**
     * Three of the four routes need the launcher activity's class name; an app with no launch
     * intent, or an intent that names no component, gets no badge and no error.
     */
    public void setBadgeNumber(int number) {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            return;
        }
        String manufacturer = Build.MANUFACTURER;
        // Any failure, such as a launcher that lacks the provider, is printed and swallowed, so a
        // badge update never throws to the caller.
        try {
            // Build.MANUFACTURER is compared ignoring case, so "HONOR" and "Honor" take the same
            // branch.
            if (manufacturer.equalsIgnoreCase(MobileBrand.HUAWEI) || manufacturer.equalsIgnoreCase("HONOR")) {
                Bundle extra = new Bundle();
                extra.putString("package", mContext.getPackageName());
                extra.putString("class", launcher.getClassName());
                extra.putInt("badgenumber", number);
                mContext.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } else if (manufacturer.equalsIgnoreCase(MobileBrand.VIVO)) {
                Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                intent.putExtra("packageName", mContext.getPackageName());
                intent.putExtra("className", launcher.getClassName());
                intent.putExtra("notificationNum", number);
                mContext.sendBroadcast(intent);
            } else if (manufacturer.equalsIgnoreCase(MobileBrand.OPPO)) {
                Intent intent = new Intent("com.oppo.unsettledevent");
                intent.putExtra("pakeageName", mContext.getPackageName());
                // This route sends the count under two keys and carries no class name.
                intent.putExtra("number", number);
                intent.putExtra("upgradeNumber", number);
                mContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", number);
                intent.putExtra("badge_count_package_name", mContext.getPackageName());
                intent.putExtra("badge_count_class_name", launcher.getClassName());
                mContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
