package com.selvono.xinao.dianfen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers; call them off the main thread.
 */
public class SuperAsyncHttp {

    private static final int TIME_OUT = 10 * 1000;
    private static SuperAsyncHttp instance;

    public static synchronized SuperAsyncHttp getInstance() {
        if (instance == null) {
            instance = new SuperAsyncHttp();
        }
        return instance;
    }

    /**
     * Downloads and decodes an image; null when the request or the decoding fails.
     */
    public Bitmap get4Bitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
