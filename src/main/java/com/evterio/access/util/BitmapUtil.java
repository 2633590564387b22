package com.evterio.access.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.zibin.luban.OnCompressListener;

public class BitmapUtil {
    /** Pictures up to this size are handed back as they are. */
    private static final long IGNORE_SIZE = 100 * 1024;
    /** Pictures are halved until their longer side is below twice this. */
    private static final int LONG_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 60;
    private static final ExecutorService COMPRESSOR = Executors.newSingleThreadExecutor();

    /**
     * Compresses a picture for upload, off the main thread: turned upright, scaled down by powers
     * of two and saved as a JPEG in the app's cache. Small pictures and GIFs are handed back
     * unchanged. The listener hears onStart, then onSuccess with the file, or onError, all on the
     * main thread.
     */
    public static void compressImage(final String path, Context context, final OnCompressListener listener) {
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        final File dir = new File(cache, "compress");
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        COMPRESSOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = compress(new File(path), dir);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(file);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private static File compress(File source, File dir) throws IOException {
        if (!source.isFile()) {
            throw new FileNotFoundException(source.getAbsolutePath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("不是图片: " + source.getName());
        }
        if (source.length() <= IGNORE_SIZE || "image/gif".equals(options.outMimeType)) {
            return source;
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= LONG_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("图片无法解码: " + source.getName());
        }
        bitmap = rotate(bitmap, readDegree(source.getAbsolutePath()));
        dir.mkdirs();
        File out = File.createTempFile("img_", ".jpg", dir);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, os);
        }
        bitmap.recycle();
        return out;
    }

    /**
     * Turns a camera photo upright in place, by its EXIF orientation; an upright photo is left as
     * it is.
     */
    public static void saveMobileMatrixImage(String path) {
        int degree = readDegree(path);
        if (degree == 0) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        bitmap = rotate(bitmap, degree);
        File tmp = new File(path + ".tmp");
        boolean written = false;
        try (OutputStream os = new FileOutputStream(tmp)) {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            written = false;
            e.printStackTrace();
        }
        bitmap.recycle();
        if (!written || !tmp.renameTo(new File(path))) {
            tmp.delete();
        }
    }

    private static int readDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes the file, scaled down by a power of two to about width x height; 0 x 0 keeps the
     * full size. Null when the file is no picture.
     */
    public static Bitmap decodeThumbBitmapForFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap as a JPEG of that quality, in Base64 (no line breaks).
     */
    public static String bitmapToString(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The picture file, scaled down to about width x height (0 x 0: full size), as a Base64
     * JPEG of that quality; "" when the file is no picture.
     */
    public static String bitmapToString(String path, int width, int height, int quality) {
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, height);
        if (bitmap == null) {
            return "";
        }
        String data = bitmapToString(bitmap, quality);
        bitmap.recycle();
        return data;
    }

    /**
     * A frame of the video as a Base64 JPEG; "" when no frame can be read.
     */
    public static String getVideoBase64Str(String videoPath) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return "";
        }
        String data = bitmapToString(frame, 80);
        frame.recycle();
        return data;
    }

    /**
     * Writes Base64 data (e.g. an attachment sent by a page) to the file.
     */
    public static void addRecodeToSDCardCache(String base64, File file) throws IOException {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
    }
}
