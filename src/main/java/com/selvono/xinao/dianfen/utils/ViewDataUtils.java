/*
 * Holds one lazily created shared instance, built under a class lock with a volatile field; its
 * HextoColor turns colour text into an Android colour int.
 */
package com.selvono.xinao.dianfen.utils;

import android.graphics.Color;
import android.text.TextUtils;

public class ViewDataUtils {

    private static volatile ViewDataUtils instance;

    public static ViewDataUtils getInstance() {
        if (null == instance) {
            synchronized (ViewDataUtils.class) {
                if (null == instance) {
                    instance = new ViewDataUtils();
                }
            }
        }

        return instance;
    }

    public int HextoColor(String color) {
        // Null or empty text becomes white; other malformed text makes Color.parseColor throw
        // IllegalArgumentException.
        if (TextUtils.isEmpty(color)) color = "#ffffff";
        return Color.parseColor(color);
    }


}
