package com.selvono.xinao.dianfen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public class BitmapUtil {

    /**
     * Glide options for avatars and icons: the given image while loading, on error and for an
     * empty address.
     */
    public static RequestOptions headOptions(int placeholderRes) {
        return new RequestOptions().placeholder(placeholderRes).error(placeholderRes).fallback(placeholderRes);
    }

    /**
     * Downloads an image; call off the main thread.
     */
    public static Bitmap getBitmap(String url) {
        return SuperAsyncHttp.getInstance().get4Bitmap(url);
    }

    /**
     * Decodes a Base64 image; null when it is not one.
     */
    public static Bitmap stringToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5 (lower-case hex) of the bitmap's PNG bytes, to tell images apart.
     */
    public static String getMd5(Bitmap bitmap) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(FormatTools.Bitmap2Bytes(bitmap));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The image file as Base64 JPEG text at the given quality; null when it cannot be decoded.
     */
    public static String bitmapToString(String path, int quality) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
