/*
 * Exposes camera capture, image viewing, single- and multi-image gallery picking and file picking
 * to a WebView page. Each of the five bridge methods first checks its runtime permissions; if they
 * are missing it requests them from the current activity and calls itself again once all are
 * granted. Each method parses the page's JSON for callback function names and, except openPhoto,
 * for a backType and image size. Results go back through callBackHtml, which posts a javascript:
 * URL to the WebView through the handler. mWidth and mHeight are shared by every call and keep the
 * last size the page sent. fromFileLibrary also needs the context to be a BaseActivity, since the
 * file selector is registered on it.
 */
package com.selvono.xinao.dianfen.js;

import ando.file.selector.FileSelectCallBack;
import ando.file.selector.FileSelectResult;
import ando.file.selector.FileSelector;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.activity.BaseActivity;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.UriUtils;
import com.selvono.xinao.icrm.R;
import com.enn.builtincamera.util.LogUtil;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.OnCompressListener;

/**
 * @desc : 相机模块功能
 */
public class CaptureFunc {
    /**
     * JavascriptInterface methods run on a WebView background thread, so every JS callback is
     * posted through this handler rather than calling loadUrl directly.
     */
    private Handler mHandler = null;
    /**
     * If this is null, callBackHtml drops every result without notifying the page.
     */
    private WebView mWebView = null;
    private Context mContext;

    /**
     * Output size for bitmapToString, 150x150 by default. Any call that sends both wDivisor and
     * hDivisor overwrites it, and later calls that omit them keep the new size: after a call with
     * "300" and "200", the next call without them still uses 300x200.
     */
    private int mWidth = 150;
    private int mHeight = 150;
    /**
     * Never changed in this class; passed as the quality argument to every bitmapToString call.
     */
    private int mQuality = 80;

    /**
     * All three dependencies are shared across every bridge method. In fromFileLibrary, context is
     * also cast to BaseActivity.
     */
    public CaptureFunc(Context context, Handler handler, WebView webView) {
        this.mWebView = webView;
        this.mHandler = handler;
        mContext = context;
    }

    //    跳转到自定义相机
    @JavascriptInterface
    public void goPhoto(final String json) {
        // Camera plus read and write storage must all be granted; otherwise the else branch
        // requests them and nothing else happens on this call.
        String[] pm = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (XXPermissions.isHasPermission(mContext, pm)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Only this method supplies default callback names; the other bridge methods use
                // an empty string when a name is absent.
                final String sCallback = jsonObject.optString("sCallback", "KND.NativeCb.photoFinish");
                final String fCallback = jsonObject.optString("fCallback", "KND.NativeCb.failed");
                // Only "1" or "3" adds an imgData field to the result; any other value, or no
                // value, leaves it out.
                final String backType = jsonObject.optString("backType");

                String wDivisor = jsonObject.optString("wDivisor");
                String hDivisor = jsonObject.optString("hDivisor");

                // Both values must be non-empty. If the width parses and the height does not,
                // mWidth is already updated while mHeight keeps its old value: "300" and "abc"
                // give 300x150.
                if (!TextUtils.isEmpty(wDivisor) && !TextUtils.isEmpty(hDivisor)) {

                    try {
                        mWidth = Integer.parseInt(wDivisor);
                        mHeight = Integer.parseInt(hDivisor);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // On success, msg is passed on as the image to compress.
                AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
                    @Override
                    public void success(String msg) {
                        try {
                            // Success and failure arrive asynchronously in the listener below, so
                            // nothing after this call may assume a result exists yet.
                            BitmapUtil.compressImage(msg, mContext, new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    try {
                                        // The page receives the compressed file's name, its length
                                        // in bytes and its path, not the captured original.
                                        JSONObject resultJson = new JSONObject();
                                        resultJson.put("imgName", file.getName());
                                        resultJson.put("size", file.length());
                                        resultJson.put("imgPath", file.getPath());

                                        // mWidth and mHeight are read when compression finishes,
                                        // so another bridge call that changes them in the meantime
                                        // affects this result.
                                        if ("1".equals(backType) || "3".equals(backType)) {
                                            String result = BitmapUtil.bitmapToString(file.getPath(), mWidth, mHeight, mQuality);
                                            resultJson.put("imgData", result);
                                        }

                                        callBackHtml(sCallback, resultJson.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ToastUtils.show("数据解析失败");
                                    }


                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Compression failure is shown to the user and reported
                                    // through fCallback.
                                    ToastUtils.show("失败:" + e.getMessage());
                                    callBackHtml(fCallback, e.getMessage() == null ? "" : e.getMessage());
                                }
                            });
                        }catch (Exception e){
                            // Exceptions raised while starting compression are logged and
                            // reported through fCallback.
                            e.printStackTrace();
                            callBackHtml(fCallback, e.getMessage() == null ? "" : e.getMessage());
                        }
                    }

                    @Override
                    public void error(String msg) {
                        // An empty error message is sent to sCallback as an empty string, so the
                        // page gets "" on its success function; only a non-empty message reaches
                        // fCallback.
                        if (TextUtils.isEmpty(msg)) {
                            callBackHtml(sCallback, "");
                        } else {
                            callBackHtml(fCallback, msg);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON only shows a toast; neither callback is invoked.
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            // A partial grant does nothing and a denial only shows a hint, so in neither case does
            // the page get a callback.
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                // Re-entering re-runs the permission check, which now passes, and
                                // then the normal flow.
                                goPhoto(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }


    }

    /**
     * 浏览图片
     *
     * @param json { imgPath:"/storage/emulated/0/kndcrm/photo/PC201810180906102144.jpg"}
     */
    @JavascriptInterface
    public void openPhoto(final String json) {
        // Requires the same three permissions as goPhoto, although only an image is opened.
        String[] pm = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (XXPermissions.isHasPermission(mContext, pm)) {
            LogUtil.i("执行了---openPhoto ----json=" + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing imgPath gives an empty string, which is still passed to openImage.
                String imgPath = jsonObject.optString("imgPath");

                // No result is sent back to the page from this method.
                AccessInstance.getInstance(mContext).openImage(imgPath);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);

            }
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                openPhoto(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }

    }

    /**
     * 从图库选取一张图片(返回多张图片请用fromMoreImgLibrary)
     * {sCallback:'方法名',fCallback:'方法名'}
     *
     * @param json
     */
    @JavascriptInterface
    public void fromImgLibrary(final String json) {
        String[] pm = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (XXPermissions.isHasPermission(mContext, pm)) {
            try {
                LogUtil.i("执行了---fromImgLibrary ----");
                JSONObject jsonObject = new JSONObject(json);
                // No default names here, unlike goPhoto; absent keys produce empty strings.
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                final String backType = jsonObject.optString("backType");
                String wDivisor = jsonObject.optString("wDivisor");
                String hDivisor = jsonObject.optString("hDivisor");

                if (!TextUtils.isEmpty(wDivisor) && !TextUtils.isEmpty(hDivisor)) {

                    try {
                        mWidth = Integer.parseInt(wDivisor);
                        mHeight = Integer.parseInt(hDivisor);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                AccessInstance.getInstance(mContext).startChooseImage(true, new AccessInstance.NativeImgCallBack() {
                    @Override
                    public void resultImgCall(List<String> data, boolean isCompress) {
                        // An empty selection is reported as an empty string on sCallback, not as a
                        // failure.
                        if (data.size() == 0) {
                            callBackHtml(sCallback, "");
                            return;
                        }
                        // Only the first path is used even if the picker returns more.
                        final String path = data.get(0);

                        // Reading the file length and building imgData run on a new thread;
                        // callBackHtml posts its result back through the handler, so it can be
                        // called from here.
                        new Thread() {
                            @Override
                            public void run() {
                                File file = new File(path);
                                JSONObject resultJson = new JSONObject();
                                try {
                                    resultJson.put("imgName", file.getName());
                                    // File.length() returns 0 for a missing file, so a bad path
                                    // still yields a success result with size 0.
                                    resultJson.put("size", file.length());
                                    resultJson.put("imgPath", path);

                                    // Same rule as goPhoto: imgData only for backType "1" or "3",
                                    // sized by the current mWidth and mHeight.
                                    if ("1".equals(backType) || "3".equals(backType)) {
                                        String result = BitmapUtil.bitmapToString(path, mWidth, mHeight, mQuality);
                                        resultJson.put("imgData", result);
                                    }

                                    callBackHtml(sCallback, resultJson.toString());

                                } catch (Exception e) {
                                    // Failures here are logged and reported through fCallback.
                                    e.printStackTrace();
                                    callBackHtml(fCallback, e.getMessage() == null ? "" : e.getMessage());
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void error(String msg) {
                        // The error message is passed unchanged; callBackHtml needs a non-null
                        // string.
                        callBackHtml(fCallback, msg);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {

            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                fromImgLibrary(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }

    }

    /**
     * 从图库选取多张图片
     * {sCallback:'方法名',fCallback:'方法名',maxCount:最多张数,needSize:是否返回文件大小}
     *
     * @param json
     */
    @JavascriptInterface
    public void fromMoreImgLibrary(final String json) {
        String[] pm = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (XXPermissions.isHasPermission(mContext, pm)) {
            try {
                LogUtil.i("执行了---fromMoreImgLibrary ----json=" + json);
                JSONObject jsonObject = new JSONObject(json);
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                final String backType = jsonObject.optString("backType");
                String wDivisor = jsonObject.optString("wDivisor");
                String hDivisor = jsonObject.optString("hDivisor");

                // optBoolean defaults to false, so without needSize the page gets a plain array of
                // paths.
                final boolean needSize = jsonObject.optBoolean("needSize");

                // optInt defaults to 0 when maxCount is absent or not a number, and that value is
                // passed to the picker unchanged.
                final int maxCount = jsonObject.optInt("maxCount");


                // Unlike the other methods, a parse failure here is swallowed without logging; a
                // partial update of width only is still possible.
                if (!TextUtils.isEmpty(wDivisor) && !TextUtils.isEmpty(hDivisor)) {

                    try {
                        mWidth = Integer.parseInt(wDivisor);
                        mHeight = Integer.parseInt(hDivisor);
                    } catch (NumberFormatException e) {
                    }

                }

                AccessInstance.getInstance(mContext).startChooseImage(false, maxCount, new AccessInstance.NativeImgCallBack() {
                    @Override
                    public void resultImgCall(List<String> data, boolean isCompress) {

                        // null and empty results are both reported as an empty string on
                        // sCallback.
                        if (data == null || data.size() == 0) {
                            callBackHtml(sCallback, "");
                            return;
                        }

                        Gson gson = new Gson();
                        // With needSize, each path becomes an object: ["/a.jpg"] is sent as
                        // [{"imgPath":"/a.jpg","size":1234}], where size is the file length in
                        // bytes, or 0 if the file is missing.
                        if (needSize) {
                            List<Map<String, Object>> list = new ArrayList<>();

                            for (String path : data) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("imgPath", path);
                                File file = new File(path);
                                map.put("size", file.length());
                                list.add(map);
                            }

                            String jsonStr = gson.toJson(list);
                            callBackHtml(sCallback, jsonStr);

                        } else {
                            // Without needSize, the path list is serialised as a JSON array of
                            // strings.
                            String str = gson.toJson(data);
                            callBackHtml(sCallback, str);
                        }
                    }

                    @Override
                    public void error(String msg) {
                        // Picker errors go to fCallback with the picker's message.
                        callBackHtml(fCallback, msg);
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                fromMoreImgLibrary(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }

    }

    /**
     * 打开文件管理
     *
     * @param json
     */
    @JavascriptInterface
    public void fromFileLibrary(final String json) {

        // Only the storage group is checked here; camera permission is not needed for picking
        // files.
        String[] pm = Permission.Group.STORAGE;
        if (XXPermissions.isHasPermission(mContext, pm)) {
            try {
                LogUtils.i("执行了---fromFileLibrary--- json=" + json);

                JSONObject jsonObject = new JSONObject(json);
                final String sCallback = jsonObject.optString("sCallback");
                final String fCallback = jsonObject.optString("fCallback");
                final String backType = jsonObject.optString("backType");
                String wDivisor = jsonObject.optString("wDivisor");
                String hDivisor = jsonObject.optString("hDivisor");

                if (!TextUtils.isEmpty(wDivisor) && !TextUtils.isEmpty(hDivisor)) {

                    try {
                        mWidth = Integer.parseInt(wDivisor);
                        mHeight = Integer.parseInt(hDivisor);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }


                Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                target.setType("*/*");
                target.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // The selector is handed to the host activity, which passes it the picker's result.
                    FileSelector fileSelector = FileSelector.Companion.with(mContext, null).callback(new FileSelectCallBack() {
                        @Override
                        public void onSuccess(List<FileSelectResult> list) {
                            // Only the first selected entry is used, and only if it has a uri; an
                            // empty list or a null uri ends with no callback to the page.
                            if (list != null && list.size() > 0 && list.get(0).getUri() != null) {
                                // Resolving the path, copying and reading the length run on a new
                                // thread; the result is posted back through callBackHtml.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String fileAbsolutePath = "";
                                        // The selector's own file path is used when it has one;
                                        // otherwise the path is resolved from the uri by UriUtils.
                                        if (list.get(0).getFilePath() == null) {
                                            fileAbsolutePath = UriUtils.getFileAbsolutePath(mContext, list.get(0).getUri());
                                        } else {
                                            fileAbsolutePath = list.get(0).getFilePath();
                                        }
                                        try {
                                            // On HarmonyOS or Android 10 (API 29) and later, the
                                            // uri's content is written to the resolved path first,
                                            // so the File below points at a real copy; copyFile
                                            // skips the copy if a file already exists there.
                                            if (CommonUtils.isHarmonyOs() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                copyFile(mContext.getContentResolver().openInputStream(list.get(0).getUri()), fileAbsolutePath);
                                            }

                                            File file = new File(fileAbsolutePath);
                                            JSONObject resultJson = new JSONObject();

                                            // The key is imgName for any file type, matching the
                                            // image methods so the page can parse every result the
                                            // same way.
                                            resultJson.put("imgName", file.getName());
                                            // A failed copy throws from copyFile and is handled
                                            // by the catch below.
                                            resultJson.put("size", file.length());
                                            resultJson.put("imgPath", fileAbsolutePath);

                                            callBackHtml(sCallback, resultJson.toString());
                                            LogUtils.i("打开本地文件管理-回调 " + sCallback + " " + resultJson.toString());
                                        } catch (Exception e) {
                                            // Failures are reported as an empty string on
                                            // sCallback, not on fCallback, so the page cannot tell
                                            // them apart from an empty result.
                                            ToastUtil.showToast(mContext, "失败:" + e.getMessage());
                                            callBackHtml(sCallback, "");
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Selector errors are logged and sent to fCallback with an empty
                            // string, without the error text.
                            LogUtils.e(this.getClass().getSimpleName(), e.toString());
                            callBackHtml(fCallback, "");
                        }
                    }).choose();
                    ((BaseActivity) mContext).setFileSelector(fileSelector);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no installed app can handle the picker request; the page gets no
                    // callback in this case.
                    Toast.makeText(mContext, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {

            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(
                            Permission.Group.STORAGE
                    )
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                fromFileLibrary(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }

    }

    /**
     * 返回js中
     *
     * @param result
     */
    private void callBackHtml(final String sCallback, final String result) {
        // Posting puts loadUrl on the handler's thread whichever thread called this method,
        // including the worker threads started above.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // JSONObject.toString escapes "/" as "\/", so that pair is turned back into
                    // "/" before the string is escaped again for JavaScript.
                    String msg = result.replaceAll("\\\\/", "/");
                    // 转义为单引号JS字符串字面量
                    msg = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                    // The function name is inserted without escaping, so it must be a plain JS
                    // expression such as KND.NativeCb.photoFinish. An empty name produces a script
                    // that starts with "(".
                    mWebView.loadUrl("javascript:" + sCallback + "('" + msg + "')");
                }
            }
        });
    }

    /***
     * 复制单个文件到指定目录
     */
    private void copyFile(InputStream in, String targetPath) {
        try {
            // Any ".." segment is rejected. The exception is caught below, shown as a toast and
            // rethrown as IllegalStateException.
            if (hasParentSegment(targetPath)) {
                throw new IllegalArgumentException("Invalid target path: " + targetPath);
            }
            // The parent directory is everything before the last "/": "/storage/x/doc.pdf" gives
            // "/storage/x". A path with no "/" makes substring throw, which is handled by the same
            // catch.
            File targetDir = new File(targetPath.substring(0, targetPath.lastIndexOf("/")));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            File file = new File(targetPath);
            // An existing target is never overwritten, and the stream is not read in that case.
            if (!file.exists()) {
                file.createNewFile();
                // The whole stream is read into memory before anything is written.
                byte b[] = getBytes(in);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(b);
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            // Copy errors are shown by this toast and rethrown to the caller.
            ToastUtil.showToast(mContext, "2:" + e.getMessage());
            e.printStackTrace();
            // Rethrowing lets the caller's catch report the failure to the page instead of sending
            // a size for a file that was never written.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The input stream is closed on every path, including when the target already exists
            // and the stream was never read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Matches only a whole segment, splitting on "/" or "\": "a\..\b" gives true, while "a..b" and
     * "..." give false.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads until end of stream in 1024-byte chunks and returns all the bytes. It closes the input
     * stream itself, so callers must not read from it afterwards.
     */
    public static byte[] getBytes(InputStream is) throws Exception {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        // read returns -1 only at end of stream; a read of fewer than 1024 bytes is copied with
        // its real length, so no stale buffer bytes are written.
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        is.close();
        return bos.toByteArray();
    }


}
