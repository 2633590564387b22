/*
 * Reads the screen size in pixels and saves a PNG screenshot of an activity's window with the
 * status bar cut off. The shot is drawn from the decor view and written under the app's files
 * folder with a timestamped name.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Draws the activity's window without the status bar into a PNG in the app's file folder
     * and returns its path; null when it cannot be written.
     */
    public static String snapShotWithoutStatusBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        // Before the first layout the decor view measures 0×0, so no shot is taken.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        // The visible frame's top edge is taken as the status bar height, clamped so that at least
        // one row remains. For example, a 2000 px window with top 72 is cropped to 1928 rows.
        int statusBarHeight = Math.max(0, Math.min(frame.top, height - 1));
        Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decorView.draw(new android.graphics.Canvas(full));
        Bitmap shot = Bitmap.createBitmap(full, 0, statusBarHeight, width, height - statusBarHeight);
        // The name comes from the current time in milliseconds, so two shots taken in the same
        // millisecond write to the same file.
        File file = new File(FilePathUtils.getDefaultFilePath(), "snapshot_" + DateUtil.CurTime2Str() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
