/*
 * Sets the app icon badge count and can post a notification, choosing the path by device
 * manufacturer. On Xiaomi devices setXiaomiBadgeNumber posts a notification that carries the
 * count. Elsewhere the count goes to BadgeNumberManager, and a separate notification is posted
 * only when requested. Both notification builders use channel "tip", notification id 1000 and a
 * broadcast PendingIntent to PushMessageReceiver with request code 1000, so each post replaces the
 * previous one.
 */
package com.selvono.xinao.dianfen.badgenumber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selvono.xinao.dianfen.receiver.PushMessageReceiver;

public class BadgeUtil {

    /**
     * 设置角标
     */

    public static void setBadge(Context context, int count, String desc, boolean isShowNotification) {
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is compared ignoring case, so "xiaomi" or "XIAOMI" also match. On
        // Xiaomi the notification is posted whatever isShowNotification says, because that
        // notification is what carries the count, and the method returns before BadgeNumberManager
        // is used.
        if (manufacturer.equalsIgnoreCase(MobileBrand.XIAOMI)) {
            setXiaomiBadgeNumber(context, count, desc);

            return;
        }

        if(isShowNotification) {
            showNotification(context, desc);
        }

        BadgeNumberManager.from(context).setBadgeNumber(count);
    }

    /**
     * 小米 桌面消息数量角标显示格式,
     *
     * @param context
     * @param count
     * @param desc
     */
    private static void setXiaomiBadgeNumber(Context context, int count, String desc) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent localIntent = new Intent(context, PushMessageReceiver.class);
        // Tapping the notification broadcasts this intent, with the opened-notification action, to
        // PushMessageReceiver.
        localIntent.setAction("cn.jpush.android.intent.NOTIFICATION_OPENED");
        // FLAG_UPDATE_CURRENT with the fixed request code 1000 keeps one PendingIntent and updates
        // its intent extras instead of creating a new one on each call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        // From Android O a notification must name a channel, so "tip" is created before building;
        // creating it again with the same id on later calls does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("tip", "通知", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("通知");
            manager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(context, "tip")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle("销售管理平台")
                    .setContentText(desc)
                    .setContentIntent(pendingIntent)
                    .setTicker("ticker")
                    .setAutoCancel(true)
                    .build();
        } else {
            // Before O there are no channels, so the builder without a channel id is used; the
            // fields set are otherwise the same as above.
            notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle("销售管理平台")
                    .setContentText(desc)
                    .setContentIntent(pendingIntent)
                    .setTicker("ticker")
                    .setAutoCancel(true)
                    .build();
        }
        // The count is written onto this notification object before it is posted.
        BadgeNumberManagerXiaoMi.setBadgeNumber(notification, count);
        if (manager != null) {
            // The fixed id 1000 makes each call replace the earlier notification instead of
            // stacking another one.
            manager.notify(1000, notification);
        }
    }

    /**
     * 清除角标
     *
     * @param context
     */
    public static void clear(Context context) {
        String manufacturer = Build.MANUFACTURER;
        // On Xiaomi nothing is cleared here; on other devices a count of zero is passed to
        // BadgeNumberManager.
        if (manufacturer.equalsIgnoreCase(MobileBrand.XIAOMI)) {
            return;
        }
        BadgeNumberManager.from(context).setBadgeNumber(0);
    }

    /**
     * Builds the same notification as the Xiaomi path, including id 1000. It carries no badge
     * count and adds DEFAULT_ALL, so the system default sound, vibration and lights are requested.
     */
    private static void showNotification(Context context, String desc){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent localIntent = new Intent(context, PushMessageReceiver.class);
        localIntent.setAction("cn.jpush.android.intent.NOTIFICATION_OPENED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("tip", "通知", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("通知");
            manager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(context, "tip")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle("销售管理平台")
                    .setContentText(desc)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setTicker("ticker")
                    .setAutoCancel(true)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle("销售管理平台")
                    .setContentText(desc)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setTicker("ticker")
                    .setAutoCancel(true)
                    .build();
        }
        if (manager != null) {
            manager.notify(1000, notification);
        }
    }
}
