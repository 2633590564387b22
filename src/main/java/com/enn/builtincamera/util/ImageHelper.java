package com.enn.builtincamera.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageHelper {

    /**
     * A new, empty JPEG file named by the time (JPEG_yyyyMMdd_HHmmss_*.jpg) in the shared
     * Pictures folder.
     */
    public static File createImageFile() throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return File.createTempFile("JPEG_" + time + "_", ".jpg", dir);
    }
}
