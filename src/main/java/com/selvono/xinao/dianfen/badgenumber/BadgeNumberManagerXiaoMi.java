/*
 * Sets a message count on a notification through reflection by calling setMessageCount on its
 * extraNotification field. Any failure, such as a missing field, is caught and printed, and the
 * notification is left unchanged.
 */
package com.selvono.xinao.dianfen.badgenumber;

import android.app.Notification;

import java.lang.reflect.Method;

public class BadgeNumberManagerXiaoMi {

    public static void setBadgeNumber(Notification notification, int count) {
        try {
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            Method method = miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(miuiNotification, count);//失败的时候爆出异常
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
