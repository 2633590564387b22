package com.evterio.access.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The access library's folders in the app's external files (internal files when there is no
 * external storage): photos, recordings, other files, and the folder an archive is unpacked into
 * while it is viewed.
 */
public class FilePathUtils {
    private final Context mContext;

    private FilePathUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static FilePathUtils getIntance(Context context) {
        return new FilePathUtils(context);
    }

    public String getDefaultImagePath() {
        return dir("image");
    }

    public String getDefaultRecordPath() {
        return dir("record");
    }

    public String getDefaultFilePath() {
        return dir("file");
    }

    /**
     * Not created here: the archive viewer deletes it before each unpacking, which makes it again.
     */
    public String getDefaultTempZipFilePath() {
        return new File(base(), "tempzip").getAbsolutePath();
    }

    private String dir(String name) {
        File dir = new File(base(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private File base() {
        File base = mContext.getExternalFilesDir(null);
        return base != null ? base : mContext.getFilesDir();
    }

    /**
     * The primary external storage, then every other readable volume under /storage (SD cards,
     * USB drives).
     */
    public static List<String> getExtSDCardPaths() {
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] volumes = new File("/storage").listFiles();
        for (int i = 0; volumes != null && i < volumes.length; i++) {
            String name = volumes[i].getName();
            if (volumes[i].isDirectory() && volumes[i].canRead()
                    && !"emulated".equals(name) && !"self".equals(name)) {
                paths.add(volumes[i].getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * A file (not a folder) whose name ends in a picture extension.
     */
    public static boolean isPicture(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }
}
