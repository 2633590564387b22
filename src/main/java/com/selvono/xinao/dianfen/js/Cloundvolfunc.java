/*
 * Exposes voice recognition to a WebView page through one bridge method, cloundVol. It checks
 * storage and audio-recording permissions, requests them from the current activity if they are
 * missing, and calls itself again once all are granted. It then starts recognition through
 * AccessInstance and wraps the outcome in a JSON object. Both success and failure are delivered to
 * the same sCallback through callBackHtml, which posts a javascript: URL to the WebView on the
 * handler's thread.
 */
package com.selvono.xinao.dianfen.js;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc : 语音识别
 *
 */
public class Cloundvolfunc {
    /**
     * Bridge calls arrive on a WebView background thread, so results are posted through this
     * handler before loadUrl is called.
     */
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;


    public Cloundvolfunc(Context context, Handler handler, WebView webView) {
        this.mWebView = webView;
        this.mHandler = handler;
        mContext = context;
    }

    @JavascriptInterface
    public void cloundVol(final String json) {
        // All three permissions must be granted; otherwise the else branch requests them and this
        // call ends there.
        String[] pm = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        if (XXPermissions.isHasPermission(mContext, pm)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // No fCallback is read: success and failure both go to this name, and an absent
                // name becomes an empty string.
                final String sCallback = jsonObject.optString("sCallback");
                AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {
                    @Override
                    public void success(String msg) {
                        JSONObject json = new JSONObject();
                        try {
                            // Success is sent as {"result": msg}.
                            json.put("result", msg);
                        } catch (JSONException e) {
                        }
                        callBackHtml(sCallback, json.toString());
                    }

                    @Override
                    public void error(String msg) {
                        // The error message from recognition is dropped; the page always gets the
                        // fixed object {"status":"error","msg":"无法识别"} and can tell it from
                        // success only by the status key.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("status", "error");
                            json.put("msg", "无法识别");
                        } catch (JSONException e) {
                        }
                        callBackHtml(sCallback, json.toString());

                    }
                }, 1);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON only shows a toast; the page gets no callback.
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {

            // A partial grant or a denial produces no callback to the page; a denial only shows a
            // hint.
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    )
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                cloundVol(json);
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
        // Logs the callback name at error level for every call.
        Log.e("callBack", "" + sCallback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // JSONObject.toString escapes "/" as "\/", which is undone here before the
                    // string is escaped for a single-quoted JS literal.
                    String result2 = result.replaceAll("\\\\/", "/");
                    // 转义为单引号JS字符串字面量
                    result2 = result2.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                    mWebView.loadUrl("javascript:" + sCallback + "('" + result2 + "')");
                }
            }
        });
    }


}
