package com.selvono.xinao.dianfen.utils;

import com.selvono.xinao.dianfen.AppContext;

import java.io.File;

/**
 * The app's folders: unzipped H5 modules, downloaded files and logs, in the app's external
 * files folder (its internal one when there is no external storage). Paths end without "/".
 */
public class FilePathUtils {

    private static String root() {
        File dir = AppContext.getInstance().getExternalFilesDir(null);
        if (dir == null) {
            dir = AppContext.getInstance().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    private static String folder(String name) {
        File dir = new File(root(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Root of the unzipped H5 modules. */
    public static String getDefaultUnzipFile() {
        return folder("unzip");
    }

    /** Downloaded and received files. */
    public static String getDefaultFilePath() {
        return folder("files");
    }

    public static String getDefaultLogPath() {
        return folder("log");
    }

    /**
     * Deletes the unzipped modules, files, logs and the app's caches.
     */
    public static void deleteAllCacel() {
        deleteDir(new File(root(), "unzip"));
        deleteDir(new File(root(), "files"));
        deleteDir(new File(root(), "log"));
        deleteDir(AppContext.getInstance().getCacheDir());
        deleteDir(AppContext.getInstance().getExternalCacheDir());
    }

    static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
