/*
 * Exposes video recording and video opening to JavaScript in a WebView. The page calls
 * goPhotograph or openVideo with a JSON string. Each one checks its runtime permissions first; if
 * they are missing, it requests them from the current activity and calls itself again once all are
 * granted. Recording is handed to AccessInstance.goVideo, and its result is built into JSON on a
 * worker thread. callBackHtml then posts a javascript: URL through the shared Handler so that the
 * named page function receives that JSON.
 */
package com.selvono.xinao.dianfen.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频模块类
 */
public class VideoFunc {
    /**
     * Every page callback is posted here, so loadUrl runs on this handler's thread; Android
     * requires WebView methods to run on the thread that created the WebView.
     */
    private Handler mHandler = null;
    /**
     * Target of callBackHtml; when it is null, callbacks are dropped without notice.
     */
    private WebView mWebView = null;
    private Context mContext;

    public VideoFunc(Context context, Handler handler, WebView mWebView) {
        this.mWebView = mWebView;
        this.mHandler = handler;
        mContext = context;
    }

    /**
     * JavaScript calls this on a WebView bridge thread, not the UI thread, which is why results go
     * back through mHandler and never touch mWebView directly.
     */
    @JavascriptInterface
    public void goPhotograph(final String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.CAMERA, Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                final String backType = jsonObj.optString("backType");
                // Default limit for goVideo: when maxTime is absent or not a plain integer, for
                // example "5s", parseLong throws and the empty catch keeps 10.
                long maxTime = 10;
                try {
                    maxTime = Long.parseLong(jsonObj.optString("maxTime"));
                } catch (Exception e) {

                }
                final String sCallback = jsonObj.optString("sCallback", "KND.NativeCb.videoFinish");
                final String fCallback = jsonObj.optString("fCallback", "KND.NativeCb.failed");
                AccessInstance.getInstance(mContext).goVideo(maxTime, new AccessInstance.AccessCallBack() {
                    @Override
                    public void success(final String path) {
                        // Reading the file length and the optional picture string runs on a new
                        // thread, so that work stays off the thread goVideo reports success on.
                        new Thread() {

                            @Override
                            public void run() {
                                File file = new File(path);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("videoPath", path);
                                    obj.put("videoName", file.getName());
                                    obj.put("videoSize", file.length());
                                    // Only backType "2" adds pictureData; any other value sends
                                    // back path, name and size only.
                                    if("2".equals(backType)){
                                        obj.put("pictureData", BitmapUtil.getVideoBase64Str(path));
                                    }
                                } catch (Exception e) {
                                    // A failure here is only logged; the fields put before it are
                                    // still sent to sCallback.
                                    e.printStackTrace();
                                }
                                // obj is always a JSONObject, so the instrumented toString branch
                                // is the one taken.
                                callBackHtml(sCallback, !(obj instanceof JSONObject) ? obj.toString() : NBSJSONObjectInstrumentation.toString(obj));
                            }
                        }.start();

                    }

                    @Override
                    public void error(String msg) {
                        // Any goVideo error calls fCallback with an empty argument; msg is not
                        // passed on.
                        callBackHtml(fCallback, "");
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
                // Only a malformed json string reaches here, because missing keys fall back to the
                // opt* defaults.
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Permission.CAMERA, Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            // Retries only when every permission was granted; after a partial
                            // grant or a denial the page gets no callback.
                            if (all)
                                goPhotograph(json);
                        }

                        @Override
                        public void noPermission(List<String> granted, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }

    }

    @JavascriptInterface
    public void openVideo(final String json) {
        // Same check, request and retry pattern as goPhotograph, but with the storage group; no
        // page callback is made on either outcome.
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                String filePath = jsonObj.optString("videoPath");
                AccessInstance.getInstance(mContext).openFile(filePath);


            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all)
                                openVideo(json);
                        }

                        @Override
                        public void noPermission(List<String> granted, boolean never) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }


    /**
     * 回调js接口
     */
    private void callBackHtml(final String callbackFunc, final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Builds javascript:callback('value'). The regex \\\\/ matches a literal
                    // backslash followed by a slash, which undoes JSONObject's "\/" escaping, so
                    // "a\/b.mp4" becomes "a/b.mp4".
                    mWebView.loadUrl("javascript:" + callbackFunc + "('"
                            + value.replaceAll("\\\\/", "/") + "')");
                }
            }
        });
    }

}
