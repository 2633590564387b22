package com.evterio.network.utils;

import android.content.Context;

import java.io.File;

/**
 * The network library's folders in the app's external files (internal when there is none):
 * downloads, and the image disk cache, which is kept apart from every other folder because
 * DiskLruCache empties its folder when its journal is corrupt.
 */
public class FilePathUtils {

    public static String getDefaultFilePath(Context context) {
        return dir(context, "download");
    }

    public static String getDefaultImagePath(Context context) {
        return dir(context, "imagecache");
    }

    private static String dir(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
