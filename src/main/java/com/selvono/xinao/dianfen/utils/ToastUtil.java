package com.selvono.xinao.dianfen.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages; callable from any thread.
 */
public class ToastUtil {

    public static void showToast(Context context, String message) {
        setToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        setToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String message) {
        setToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void setToast(Context context, final String message, final int duration) {
        final Context app = context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
