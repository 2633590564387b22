/*
 * Measures and empties the app's internal and external cache folders. Sizes are summed recursively
 * and reported in megabytes. Clearing removes everything inside each cache folder but keeps the
 * folders themselves.
 */
package com.selvono.xinao.dianfen.utils;

import android.content.Context;

import java.io.File;

/**
 * Size and clearing of the app's caches (internal and external cache folders).
 */
public class DataCleanManagerUtils {

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        // The external cache folder can be null when there is no external storage, and
        // getFolderSize counts that as 0.
        size += getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /**
     * Recurses into subfolders and adds up the length of every file. A missing path counts as 0,
     * and so does a folder whose listing fails.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Subfolders are removed whole through FilePathUtils.deleteDir. Files at the top
                // level are deleted one at a time, and any failed delete is ignored.
                FilePathUtils.deleteDir(child);
            } else {
                child.delete();
            }
        }
    }

    /**
     * In megabytes with up to two decimals, e.g. "0M", "1.5M".
     */
    private static String getFormatSize(long size) {
        // For example, 1,572,864 bytes is 1.5 MB, which rounds to 1.50 and then loses its trailing
        // zero to give "1.5M".
        double megabytes = size / 1024.0 / 1024.0;
        return new java.math.BigDecimal(megabytes).setScale(2, java.math.BigDecimal.ROUND_HALF_UP)
                .stripTrailingZeros().toPlainString() + "M";
    }
}
