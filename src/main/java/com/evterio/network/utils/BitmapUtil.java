/*
 * Converts bitmaps to PNG streams and decodes image files at reduced size. Each decode overload
 * makes two passes. The first reads only the bounds. sampleSize then picks the largest
 * power-of-two reduction that keeps both sides at least the requested size, and the second pass
 * decodes at that reduction.
 */
package com.evterio.network.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * The bitmap as PNG bytes.
     */
    public static InputStream Bitmap2InputStream(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The encoded bytes are held fully
        // in memory.
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Decodes the file, scaled down by a power of two to about width x height; 0 x 0 keeps the
     * full size.
     */
    public static Bitmap decodeThumbBitmapForFile(FileDescriptor fd, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static Bitmap decodeThumbBitmapForFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int size = 1;
        // A width or height of zero or less keeps size 1, which means the full resolution.
        if (width > 0 && height > 0) {
            // Example: a 4000x3000 image asked for 1000x750. Size 2 gives 2000x1500 and size 4
            // gives 1000x750, both still large enough. Size 8 would give 500 < 1000, so 4 is
            // returned.
            while (options.outWidth / (size * 2) >= width && options.outHeight / (size * 2) >= height) {
                size *= 2;
            }
        }
        return size;
    }
}
