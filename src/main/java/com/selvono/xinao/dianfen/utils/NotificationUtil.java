package com.selvono.xinao.dianfen.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts a notification that opens the given intent when tapped.
 */
public class NotificationUtil {
	private static int notificationId = 0;
	private static volatile NotificationUtil instance;
	public static final int NOTIFICATION_ID = 1;
	private static NotificationManager myNotiManager;

	public static NotificationUtil getInstance() {
		if (instance == null) {
			synchronized (NotificationUtil.class) {
				if (instance == null) {
					instance = new NotificationUtil();
				}
			}
		}
		return instance;
	}

	/**
	 *
	 * @param activity
	 * @param icon
	 * @param tickerText
	 * @param contentText
	 * @param intent 点击开启的intent
     */
	public void setNotiType(Context activity, int icon, String tickerText, String contentText, Intent intent) {

		if (myNotiManager == null) {
			myNotiManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// notificationId is both the PendingIntent request code and the notification id. Each call
		// therefore keeps its own intent and does not replace the previous notification.
		notificationId++;
		// NEW_TASK is required when the context passed in is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentItent = PendingIntent.getActivity(activity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification.Builder builder;
		// From Android O a notification needs a channel: the app's "tip", created where missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notifyManager.getNotificationChannel("tip") == null) {
				notifyManager.createNotificationChannel(new NotificationChannel("tip", "通知", NotificationManager.IMPORTANCE_MIN));
			}
			builder = new Notification.Builder(activity, "tip");
		} else {
			builder = new Notification.Builder(activity);
		}
		builder.setSmallIcon(icon);
		builder.setContentTitle(tickerText);
		builder.setContentText(contentText);
		builder.setContentIntent(contentItent);
		Notification notification = builder.build(); // 这个方法只有API16以上支持。

		// 把Notification传递给NotificationManager
		notifyManager.notify(notificationId, notification);
	}
}
