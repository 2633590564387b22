/*
 * Renders a given code string into a 200×70 bitmap. It first paints a light grey background, then
 * draws each character with a random dark colour, skew and small offset, and then adds four random
 * lines on top. One shared Random, held by a lazily made singleton, drives all the variation.
 */
package com.selvono.xinao.dianfen.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a captcha code as an image: each character in its own colour and slant, over a few
 * noise lines.
 */
public class CodeUtils {

    private static final int WIDTH = 200;
    private static final int HEIGHT = 70;
    private static final int FONT_SIZE = 48;
    private static final int LINE_COUNT = 4;

    private static CodeUtils instance;
    private final Random random = new Random();

    public static synchronized CodeUtils getInstance() {
        if (instance == null) {
            instance = new CodeUtils();
        }
        return instance;
    }

    public Bitmap createBitmap(String code) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        paint.setFakeBoldText(true);
        // A null or empty code draws no characters, only the background and the noise lines.
        int length = code == null ? 0 : code.length();
        // Each character gets an equal slice of the 180 px inside a 10 px margin. For example, 4
        // characters give a 45 px step, so x starts at 10, 55, 100 and 145, each plus 0–7 px of
        // jitter.
        float step = length == 0 ? 0 : (WIDTH - 20f) / length;
        for (int i = 0; i < length; i++) {
            paint.setColor(randomColor());
            // A skew between -0.5 and 0.5 slants each character left or right by a different
            // amount.
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            float x = 10 + i * step + random.nextInt(8);
            // The baseline is 35 + 16 = 51, shifted by -5 to +4 px, so it falls between 46 and 55.
            float y = HEIGHT / 2f + FONT_SIZE / 3f + random.nextInt(10) - 5;
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
        }
        // Resets the skew left over from the last character before the lines are drawn with a 2 px
        // stroke.
        paint.setTextSkewX(0);
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    private int randomColor() {
        // Each channel stays below 160, so text and lines are always darker than the background of
        // 238.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
