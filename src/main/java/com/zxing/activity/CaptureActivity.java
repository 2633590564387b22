/*
 * Shows the back camera's preview and hands its frames, one at a time, to a ZXing reader limited
 * to QR codes on a single background thread. Each read is handled back on the main thread. Preview
 * callbacks and decode results meet on the main thread: there mDecoding keeps at most one frame in
 * decoding, and in type 2 mWaiting pauses scanning until the page answers through the REFRESH_SCAN
 * receiver. The camera lives from surfaceCreated until surfaceDestroyed or onDestroy. The receiver
 * and AccessInstance.isShowScan, set up in onCreate for type 2, are undone in onDestroy.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evterio.access.AccessInstance;
import com.evterio.access.util.PubConstant;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans QR codes from the back camera's preview frames (YUV), decoding them with ZXing off the
 * main thread, one frame at a time.
 * Extra "type" 1: the first code read is returned as the String extra "result" (RESULT_OK).
 * Extra "type" 2: continuous scanning for a page. Each code read goes to the access callback's
 * success; the screen then shows the page's answer (extra "value", later the "value" of the
 * PubConstant.REFRESH_SCAN broadcast) and reads the next code only after that answer came.
 * While this screen is open AccessInstance.isShowScan is true.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Brings decode results back to the main thread, where mDecoding and the views are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so decodes never overlap; after onCreate sets its hints, mReader is used only on
     * this thread.
     */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private int mType;
    /**
     * True from taking a frame until its result is back on the main thread.
     */
    private boolean mDecoding;
    /**
     * True in type 2 from a read until the REFRESH_SCAN broadcast; frames are dropped in between.
     */
    private boolean mWaiting;
    private TextView mValueText;
    private TextView mHintText;

    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the page's answer for the last code, restores the hint and lets frames be
            // decoded again.
            mValueText.setText(intent.getStringExtra("value"));
            mHintText.setText("将二维码放入框内即可自动扫描");
            mWaiting = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limits the reader to QR codes and reads their text as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        mReader.setHints(hints);
        // Without the extra the screen runs as type 1: one read, returned as the result.
        mType = getIntent().getIntExtra("type", 1);
        setContentView(createView());
        if (mType == 2) {
            mValueText.setText(getIntent().getStringExtra("value"));
            // Not exported, so only broadcasts from within the app reach it. It is registered only
            // for type 2, matching the unregister in onDestroy.
            ContextCompat.registerReceiver(this, mRefreshReceiver, new IntentFilter(PubConstant.REFRESH_SCAN),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            AccessInstance.isShowScan = true;
        }
    }

    private View createView() {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);

        // The 240 dp green square is only a guide on screen; decode reads the whole frame, so
        // codes outside it are found as well.
        View frame = new View(this);
        GradientDrawable border = new GradientDrawable();
        border.setStroke((int) (2 * density), Color.GREEN);
        frame.setBackground(border);
        int side = (int) (240 * density);
        root.addView(frame, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mValueText = new TextView(this);
        mValueText.setTextColor(Color.WHITE);
        mValueText.setTextSize(16);
        mValueText.setGravity(Gravity.CENTER);
        top.addView(mValueText);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mHintText = new TextView(this);
        mHintText.setText("将二维码放入框内即可自动扫描");
        mHintText.setTextColor(Color.WHITE);
        mHintText.setGravity(Gravity.CENTER);
        mHintText.setPadding(0, 0, 0, (int) (48 * density));
        root.addView(mHintText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens the first back-facing camera. Because this runs on the main thread, preview
            // frames are delivered on the main thread too.
            mCamera = Camera.open();
            // Rotates only the on-screen preview for portrait; the frames given to onPreviewFrame
            // keep the sensor's orientation.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only where the camera lists it as supported.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes away when the screen is hidden, and surfaceCreated opens the camera
        // again when it comes back.
        releaseCamera();
    }

    /**
     * A preview frame (NV21) from the camera; skipped while another is being decoded or while a
     * continuous scan waits for the page's answer.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames are also skipped once the screen is finishing.
        if (mDecoding || mWaiting || isFinishing()) {
            return;
        }
        mDecoding = true;
        // The preview size is read for each frame and copied into finals for the worker.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when nothing was read, so the next frame gets decoded; a
                        // result that arrives after finishing is dropped.
                        mDecoding = false;
                        if (text != null && !isFinishing()) {
                            onDecoded(text);
                        }
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        // Uses only the luminance plane of the NV21 frame, its first width*height bytes, over the
        // full frame with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // Any ReaderException means there is no readable code in this frame and gives null.
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset after every frame, read or not, so no state carries into the next one.
            mReader.reset();
        }
    }

    private void onDecoded(String text) {
        if (mType == 2) {
            // Pauses scanning until the page answers by broadcast. When no callback is set, the
            // code is only shown, and scanning still stays paused until a REFRESH_SCAN broadcast.
            mWaiting = true;
            mHintText.setText("已扫描：" + text);
            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(this).getAccessCallBack();
            if (callBack != null) {
                callBack.success(text);
            }
        } else {
            // Type 1 ends with the first code read.
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        // Stops the decode thread; decodes still waiting in its queue never run.
        mDecoder.shutdownNow();
        if (mType == 2) {
            // Undoes what onCreate set up for type 2.
            unregisterReceiver(mRefreshReceiver);
            AccessInstance.isShowScan = false;
        }
        super.onDestroy();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches this activity after
            // release. Setting mCamera to null makes a second call, from surfaceDestroyed and then
            // onDestroy, do nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
