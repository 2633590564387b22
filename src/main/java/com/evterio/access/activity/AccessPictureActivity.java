/*
 * Launches a capture task chosen by the "type" extra: "1" takes a photo into a given file, "2"
 * records a video, "3" scans a code for a result, and "4" opens the scanner with a value and
 * expects no result. For types 1 to 3, onActivityResult turns the outcome into a call on the
 * AccessCallBack from the AccessInstance singleton and then finishes. A photo path travels from
 * onCreate to onActivityResult through SharedPreferences, because the camera returns no path. Type
 * 4 gets no result, so onResume closes this activity when it is resumed a second time. The NBS
 * calls only report lifecycle and key events to a tracing library.
 */
package com.evterio.access.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;
import com.evterio.access.util.Util;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.zxing.activity.CaptureActivity;

import java.io.File;

import top.zibin.luban.OnCompressListener;

/**
 * 短视频　/ 拍照　/ 录像
 */
public class AccessPictureActivity extends AccessBaseActivity {

    /**
     * Holds the photo path between launching the camera and reading the result; it is only
     * initialised for type "1", and only the photo branch of onActivityResult reads it.
     */
    private SharedPreferences mPreferences;
    private Context mContext;

    private static final int MEDIA_PHOTO_CALLBACK = 1001;
    private static final int REQUEST_CODE_TAKE_VIDEO = 1002;
    private static final int REQUEST_CODE_TAKE_SCAN = 1003;
    /**
     * Preference key under which the photo output path is stored.
     */
    private static final String SAVE_IMAGE_PATH = "temp_image";

    /**
     * False until the first onResume; a later onResume finishes the activity.
     */
    private boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        mContext = this;

        String type = getIntent().getStringExtra("type");
        if ("1".equals(type)) {//图片
            String pictureName = getIntent().getStringExtra("path");
            // Preferences file is named after the package, so it is private to this app.
            mPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra("autofocus", true);//自动对焦

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mPreferences.edit().putString(SAVE_IMAGE_PATH, pictureName).apply();
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the app process name plus ".fileProvider" and must match a
                // provider declared with that authority; the file must lie in a path that provider
                // exposes.
                Uri contentUri = FileProvider.getUriForFile(mContext, Util.getAppProcessName(mContext) + ".fileProvider",
                        new File(pictureName));
                it.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

            } else {
                it.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri(pictureName));
            }
            startActivityForResult(it, MEDIA_PHOTO_CALLBACK);
        } else if ("2".equals(type)) {//录像
            // Defaults to 0 when the caller sends no size.
            long size = getIntent().getLongExtra("size", 0);
            Intent it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Quality 0 asks the camera app for low-quality video.
            it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            if (size != 0) {
                // Any nonzero size turns on a 60-second duration cap.
                it.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            }
            startActivityForResult(it, REQUEST_CODE_TAKE_VIDEO);
        } else if ("3".equals(type)) {//扫码
            Intent it = new Intent(mContext, CaptureActivity.class);
            it.putExtra("type", 1);
            startActivityForResult(it, REQUEST_CODE_TAKE_SCAN);
        } else if ("4".equals(type)) {
            Intent it = new Intent(mContext, CaptureActivity.class);
            it.putExtra("type", 2);
            it.putExtra("value", getIntent().getStringExtra("value"));
            // Started without a request code, so no result comes back here; onResume finishes this
            // activity when control returns.
            startActivity(it);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    //图片保存的路径
    private Uri getPhotoUri(String pictureName) {
        // commit() writes synchronously, while the N+ branch uses apply(); either way the path is
        // stored before the camera starts.
        mPreferences.edit().putString(SAVE_IMAGE_PATH, pictureName).commit();
        File file = new File(pictureName);
        return Uri.fromFile(file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fetched once for all three request codes; a null callback means results are dropped
        // silently but the activity still finishes.
        final AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
        if (requestCode == MEDIA_PHOTO_CALLBACK) {//拍照
            try {
                if (resultCode == RESULT_OK) {
                    // Reads back the path stored in onCreate; an empty string comes back if
                    // nothing was stored.
                    final String path = mPreferences.getString(SAVE_IMAGE_PATH, "");
                    // Runs on the captured file before it is compressed.
                    BitmapUtil.saveMobileMatrixImage(path);
                    if (callBack != null) {
                        // Compression and the callback only run when a callback is registered.
                        final ProgressDialog dialog = ProgressDialog.createDialog(this, null, false);
                        BitmapUtil.compressImage(path, this, new OnCompressListener() {
                            @Override
                            public void onStart() {
                                // finish() at the end of onActivityResult may already have run
                                // when these listener methods fire, so every dialog call is
                                // guarded by isFinishing().
                                if (dialog != null && !dialog.isShowing() && !AccessPictureActivity.this.isFinishing()) {
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onSuccess(File path) {
                                if (dialog != null) {
                                    if (!AccessPictureActivity.this.isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                                if (callBack != null) {
                                    // The compressed file's path is reported, not the original
                                    // capture path.
                                    callBack.success(path.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (dialog != null) {
                                    if (!AccessPictureActivity.this.isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                                // Compression failure shows a toast and reaches the callback's
                                // error.
                                ToastUtils.show("图片压缩失败:" + e.getMessage());
                                if (callBack != null) {
                                    callBack.error("图片压缩失败:" + e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    if (callBack != null) {
                        // Cancelled or failed capture reports an empty error message.
                        callBack.error("");
                    }
                }
            } catch (Exception e) {
                // Any exception is only logged; no callback is made, and finish() below still
                // runs.
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {//视频
            try {
                if (resultCode == RESULT_OK) {
                    // The camera returns a content Uri; the DATA column of the matching row gives
                    // its file path.
                    Uri uri = data.getData();
                    Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                    // If the cursor has no row, success is still reported with an empty path.
                    String path = "";
                    try {
                        if (cursor.moveToNext()) {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        }
                    } finally {
                        cursor.close();
                    }
                    if (callBack != null) {
                        callBack.success(path);
                    }
                } else {
                    if (callBack != null) {
                        callBack.error("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CODE_TAKE_SCAN) {//扫码
            try {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // CaptureActivity returns the decoded text in the "result" extra.
                    String scanResult = bundle.getString("result");
                    if (callBack != null) {
                        callBack.success(scanResult);
                    }
                } else {
                    if (callBack != null) {
                        callBack.error("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs for every request code, including unknown ones, so this activity never outlives one
        // result.
        finish();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // First resume (right after onCreate) only sets the flag; the next resume, after the
        // launched activity closes, finishes this one. For an unknown type nothing is launched, so
        // the activity stays open until it is resumed again.
        if (isFinish)
            finish();
        isFinish = true;
        NBSAppInstrumentation.activityResumeEndIns();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode,  event);
    }
    public NBSTraceUnit _nbs_trace;

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
