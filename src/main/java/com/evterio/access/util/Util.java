package com.evterio.access.util;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util {

    /**
     * Opens the file in another app, by the MIME type of its extension.
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        openFile(context, file, dot < 0 ? "" : name.substring(dot + 1));
    }

    /**
     * Opens the file in another app. docType is a MIME type ("application/pdf") or an extension
     * ("pdf"); an unknown one lets the user pick any app.
     */
    public static void openFile(Context context, File file, String docType) {
        String type = docType == null ? "" : docType.trim().toLowerCase();
        if (type.startsWith(".")) {
            type = type.substring(1);
        }
        if (!type.contains("/")) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        }
        if (type == null || type.isEmpty()) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, getAppProcessName(context) + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The name of the process the app runs in; its package name when that can't be told.
     */
    public static String getAppProcessName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        return name == null || name.isEmpty() ? context.getPackageName() : name;
    }

    public static boolean isConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deletefile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deletefile(children[i].getAbsolutePath());
        }
        file.delete();
    }

    /**
     * Unpacks the archive into dir (made if missing). Entry names are read as GBK, as archives
     * made on Chinese Windows name them; entries that would land outside dir are skipped. False
     * when the archive can't be read.
     */
    public static boolean upZipFile(File zipFile, String dir) {
        File root = new File(dir);
        root.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile), Charset.forName("GBK"))) {
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A byte count for people: 512 -> "512B", 2048 -> "2.00KB", 3145728 -> "3.00MB".
     */
    public static String CountSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
