/*
 * Process-wide in-memory bitmap cache keyed by string. The single instance is created lazily
 * inside a synchronized getter.
 */
package com.evterio.network.data;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private LruCache<String, Bitmap> cache = null;
    private static ImageCache imageCache;

    private ImageCache() {
        // The cap is counted in bytes because sizeOf returns bytes; for example, a 256 MB max heap
        // gives 268435456 / 6 = 44739242 bytes.
        cache = new LruCache<String, Bitmap>(((int) ((Runtime.getRuntime()
                .maxMemory()/6)))) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Row bytes times height is the pixel buffer size, so a bitmap with 400 row bytes
                // and 50 rows weighs 20000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }

    public Bitmap put(String key, Bitmap bmp) {
        // LruCache returns the bitmap previously stored under the key, or null, and may evict
        // least recently used entries to stay under the cap.
        return cache.put(key, bmp);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void remove(String key){
        cache.remove(key);
    }


    /**
     * Uses the same formula as sizeOf, and a null bitmap counts as 0.
     */
    public long getSizeInBytes(Bitmap aBitmap) {
        if (aBitmap == null) {
            return 0;
        }

        return aBitmap.getRowBytes() * aBitmap.getHeight();
    }

}
