/*
 * Opens the app's web screens: toWebTitle starts WorkWebViewActivity with the extras "htmlPath"
 * and "pageName", while toWebNoTitle starts WebViewActivity with "htmlPath" only.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.Activity;
import android.content.Intent;

import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.WorkWebViewActivity;

/**
 * @describe 页面跳转工具类
 */
public class RouterUtil {

    public static void toWebTitle(Activity activity, String htmlPath, String pageName) {
        Intent intent = new Intent(activity, WorkWebViewActivity.class);
        intent.putExtra("htmlPath", htmlPath);
        intent.putExtra("pageName", pageName);
        activity.startActivity(intent);
    }

    public static void toWebNoTitle(Activity activity, String htmlPath) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("htmlPath", htmlPath);
        activity.startActivity(intent);
    }
}
