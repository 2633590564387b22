/*
 * Formats byte counts for display, encodes whole files as Base64 and forwards content-URI path
 * lookups to UriUtils.
 */
package com.selvono.xinao.dianfen.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

public class FileUtil {

    /**
     * A byte count for people: "512B", "1.50KB", "3.20MB", "1.00GB".
     */
    public static String formatFileSizeToString(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Each unit starts at 1024 of the one below it. For example, 1536 bytes gives "1.50KB" and
        // 1023 bytes gives "1023B". Any size of 1 GiB or more is shown in GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024.0)) + "MB";
        }
        return df.format(size / (1024.0 * 1024.0 * 1024.0)) + "GB";
    }

    public static String getFileAbsolutePath(Context context, Uri uri) {
        return UriUtils.getFileAbsolutePath(context, uri);
    }

    /**
     * The file's content in Base64 (no line breaks).
     */
    public static String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        // The buffer is sized from the file's length before reading starts, so the whole file is
        // held in memory at once.
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            // read() can return fewer bytes than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (offset < buffer.length) {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }
}
