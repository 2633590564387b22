/*
 * onCreate settles the output path and builds the preview and the two buttons in code. The camera
 * opens once the preview surface exists and is released when the surface goes away or the screen
 * closes. Every exit goes through answer, which reports to the callback at most once and then
 * finishes: cancel, back, a failure or a saved photo.
 */
package com.enn.builtincamera;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.enn.builtincamera.util.ImageHelper;
import com.enn.builtincamera.util.LogUtil;
import com.evterio.access.AccessInstance;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's own camera screen: shows the back camera and takes one photo into the path of the
 * extra "output" (a new file in Pictures when none is given). It is started without a result,
 * so it answers the access callback itself: success with the path, or error("") when the user
 * leaves or the camera can't be used.
 */
public class BuiltInCameraActivity extends Activity implements SurfaceHolder.Callback {
    private Camera mCamera;
    private String mOutput;
    /**
     * Set on the first answer, so a later exit, such as back pressed while a photo is being saved,
     * doesn't report a second time.
     */
    private boolean answered;
    /**
     * True from the shutter press until the camera is released, so further presses are ignored
     * while a capture is pending.
     */
    private boolean mTaking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOutput = getIntent().getStringExtra("output");
        // With no "output" extra, a new empty file in Pictures will take the photo. If that file
        // can't be made, the screen closes at once with an error, and the return skips building
        // the views.
        if (mOutput == null) {
            try {
                mOutput = ImageHelper.createImageFile().getAbsolutePath();
            } catch (IOException e) {
                fail("无法创建照片文件");
                return;
            }
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(null);
            }
        });
        Button shoot = new Button(this);
        shoot.setText("拍照");
        shoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        bar.addView(cancel);
        bar.addView(shoot);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open takes the first back-facing camera. A failure to open it, or a null
            // camera, ends as a RuntimeException that the catch below handles.
            mCamera = Camera.open();
            // setDisplayOrientation(90) only turns the preview, while setRotation(90) applies the
            // same turn to the saved picture. Both are fixed for a portrait screen.
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(90);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.i("相机打开失败: " + e);
            fail("无法打开相机");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void takePicture() {
        if (mCamera == null || mTaking) {
            return;
        }
        mTaking = true;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The JPEG bytes overwrite whatever the output file already holds. On a write
                // error the user sees a toast and the callback gets error("").
                try (OutputStream out = new FileOutputStream(mOutput)) {
                    out.write(data);
                } catch (IOException e) {
                    fail("照片保存失败");
                    return;
                }
                LogUtil.i("照片已保存: " + mOutput);
                answer(mOutput);
            }
        });
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        answer(null);
    }

    /** Tells the access callback once: the photo's path, or null for error(""). */
    private void answer(String path) {
        if (!answered) {
            answered = true;
            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(this).getAccessCallBack();
            if (callBack != null) {
                if (path != null) {
                    callBack.success(path);
                } else {
                    callBack.error("");
                }
            }
        }
        // finish runs even when the screen has already answered, so every exit path closes it.
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(null);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Both surfaceDestroyed and onDestroy call this. The null check and the reset to null
            // make the second call do nothing.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mTaking = false;
        }
    }
}
