/*
 * Converts a bitmap to bytes in PNG format, which is what BitmapUtil hashes for its MD5.
 */
package com.selvono.xinao.dianfen.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class FormatTools {

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
