/*
 * A full-screen dialog that downloads one image and shows it. The given url is a path joined to a
 * fixed server address and passed to DownloadFileManager. A spinning loading view shows until the
 * download ends. On success the file is decoded into the image view; on failure the loading view
 * is hidden and a toast is shown. Tapping ll_start closes the dialog.
 */
package com.evterio.access.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evterio.network.manager.DownloadFileManager;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;

public class ImageDialog extends Dialog {
    public Context mContext;
    /**
     * A path fragment appended to the fixed server address when the download starts.
     */
    private String url;
    public ImageDialog(@NonNull Context context, String url) {
        super(context, R.style.Dialog_Fullscreen);
        mContext = context;
        this.url = url;
        init();
    }

    private void init() {
        setContentView(R.layout.as_dialog_big_image);
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        initView();
    }

    private void initView() {
        findViewById(R.id.ll_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageView imgContent = findViewById(R.id.img_content);
        ImageView imgLoad = findViewById(R.id.img_load);
        // Spins 0 to 359 degrees every 2 seconds at constant speed and repeats forever, until
        // cancelled.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(imgLoad, "rotation", 0f, 359f);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setDuration(2000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();
        View ll_loading = findViewById(R.id.ll_loading);
        DownloadFileManager.downloadFile(mContext,"https://crm.example:1443"+url,new DownloadFileManager.DownloadListenner() {

            @Override
            public void downloadProgress(String url, int progress) {
                Log.d("ada","ad");
            }

            @Override
            public void downloadFinish(String url, File file) {
                // The loading view is hidden before the image appears.
                ll_loading.setVisibility(View.GONE);
                // The whole file is decoded at full size; a file that cannot be decoded gives
                // null, which leaves the image view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgContent.setImageBitmap(bitmap);
            }

            @Override
            public void downloadErrorMsg(Object o) {

            }

            // A failed download hides the loading view and shows a short message.
            @Override
            public void downloadError(String url) {
                Log.d("ada","ad");
                // Cancelling ends the endless rotation, which would otherwise keep running.
                rotationAnimator.cancel();
                ll_loading.setVisibility(View.GONE);
                Toast.makeText(mContext, "图片下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void downloadBegin(String url, int totalSize) {
                Log.d("ada","ad");
            }
        });
    }
}
