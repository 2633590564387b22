/*
 * Lets a web page record audio, in single or multiple mode, and open a recording through
 * AccessInstance, then reports back by running a named JavaScript function. Each entry point first
 * checks the microphone permission. If it is missing, the entry point requests it through the
 * current activity and calls itself again. goRecord and goMultiRecord post their work to the
 * Handler and set the activity on the shared AccessInstance before recording; openRecord works
 * directly. Results go through callBackHtml, which also posts to the Handler before touching the
 * WebView.
 */
package com.selvono.xinao.dianfen.js;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js录音相关方法
 */

public class RecordingFunc {

    private Context mContext;
    /**
     * activity is set on the shared AccessInstance before every recording. mContext serves the
     * permission checks, the toasts and the singleton lookup.
     */
    private Activity activity;

    private Handler mHandler = null;
    private WebView mWebView = null;

    public RecordingFunc(Context context, Activity mactivity, WebView webView, Handler handler) {
        mContext = context;
        activity = mactivity;
        mWebView = webView;
        mHandler = handler;
    }

    // 单录
    @JavascriptInterface
    public void goRecord(final String json) {
        String[] permission = new String[]{Manifest.permission.RECORD_AUDIO};
        if (XXPermissions.isHasPermission(mContext, permission)) {
            // Parsing and starting the recorder run on the Handler's thread. A missing sCallback
            // or fCallback falls back to KND.NativeCb.videoFinish or KND.NativeCb.failed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(json);
                        // 请求录音成功调用回调函数
                        final String sCallback = obj.optString("sCallback", "KND.NativeCb" +
                                ".videoFinish");
                        // 通知js录音失败时用的方法
                        final String fCallback = obj.optString("fCallback", "KND.NativeCb.failed");

                        AccessInstance instance = AccessInstance.getInstance(mContext);
                        // Set on every call because the instance is shared and goMultiRecord sets
                        // it too.
                        instance.setActivity(activity);
                        instance.goRecord(new AccessInstance.AccessCallBack() {

                            @Override
                            public void success(String str) {
                                // str is the recorded file's path. The page gets recordPath,
                                // recordSize in bytes (0 if no file exists there, as File.length
                                // gives), recordName and length.
                                File file = new File(str);
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("recordPath", str);
                                    obj.put("recordSize", file.length());
                                    obj.put("recordName", file.getName());
                                    // Length is in whole seconds by integer division: 2500 ms
                                    // gives 2 and anything under a second gives 0. An unreadable
                                    // file also gives 0, because getDuration returns 0 then.
                                    obj.put("length",getDuration(mContext, str)/1000);
                                } catch (JSONException e) {
                                }
                                callBackHtml(sCallback, obj.toString());
                            }

                            @Override
                            public void error(String err) {
                                // The err text is not passed on; fCallback receives an empty
                                // object {}.
                                JSONObject obj = new JSONObject();
                                callBackHtml(fCallback, obj.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
                    }
                }
            });
        } else {
            // Asks the current activity for the microphone permission. hasPermission then calls
            // goRecord(json) again, which checks once more before recording.
            XXPermissions
                    .with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            goRecord(json);
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    // 多录
    @JavascriptInterface
    public void goMultiRecord(final String json) {
        // Follows the same flow as goRecord, with the same default callback names.
        String[] permission = new String[]{Manifest.permission.RECORD_AUDIO};
        if (XXPermissions.isHasPermission(mContext, permission)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(json);
                        // 请求录音成功调用回调函数
                        final String sCallback = obj.optString("sCallback", "KND.NativeCb" +
                                ".videoFinish");
                        // 通知js录音失败时用的方法
                        final String fCallback = obj.optString("fCallback", "KND.NativeCb.failed");

                        AccessInstance instance = AccessInstance.getInstance(mContext);
                        instance.setActivity(activity);
                        instance.goMultiRecord(new AccessInstance.AccessCallBack() {

                            @Override
                            public void success(String str) {
                                // Unlike goRecord, the success string goes to the page unchanged
                                // apart from escaping, with no size, name or duration added.
                                callBackHtml(sCallback, str);
                            }

                            @Override
                            public void error(String err) {
                                JSONObject obj = new JSONObject();
                                callBackHtml(fCallback, obj.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
                    }
                }
            });
        } else {
            XXPermissions
                    .with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            goMultiRecord(json);
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    /**
     * Opens an existing recording at recordPath through AccessInstance.openFile; a missing
     * recordPath gives an empty path. It runs straight on the bridge thread without the Handler,
     * yet still needs the microphone permission like the recorders.
     */
    @JavascriptInterface
    public void openRecord(final String json) {
        String[] permission = new String[]{Manifest.permission.RECORD_AUDIO};
        if (XXPermissions.isHasPermission(mContext, permission)) {
            try {
                JSONObject obj = new JSONObject(json);
                // 要打开的录音文件路径
                final String filePath = obj.optString("recordPath");

                AccessInstance instance = AccessInstance.getInstance(mContext);
                instance.openFile(filePath);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            XXPermissions
                    .with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            openRecord(json);
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    /**
     * Posts callback(result) to the Handler so the WebView is reached on that thread. A null
     * WebView drops the result.
     */
    private void callBackHtml(final String callback, final String result) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // After each \/ becomes /, backslashes are doubled before quotes and line breaks
                // are escaped, so the escapes added later stay single; e.g. a'b arrives inside the
                // quoted argument as a\'b.
                if (mWebView != null) {
                    // 转义后作为js字符串参数传入，避免内容中的引号破坏脚本
                    String safe = result.replaceAll("\\\\/", "/").replace("\\", "\\\\")
                            .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                    // The page function gets one string, e.g. KND.NativeCb.failed('{}'), and must
                    // parse it to read the fields.
                    mWebView.loadUrl("javascript:" + callback + "('" + safe + "')");
                }
            }
        });
    }

    /**
     * 获取时长（毫秒），失败返回0
     */
    public long getDuration(Context context, String path) {
        // Declared outside try so finally can release it however the method exits.
        MediaPlayer mediaPlayer = null;//创建一个多媒体（音频）对象
        int duration = 0;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(path));//指定音频文件的路径
            // prepare is synchronous, so the file is opened and read on the calling thread before
            // the duration is known.
            mediaPlayer.prepare();//让这个音频文件准备就绪
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file or an unsupported format, gives 0. finally still
            // runs after this return and frees the player.
            return 0;
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }
        return duration;
    }
}
