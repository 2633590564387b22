/*
 * Starts a QR scan for a web page and answers it by running a named JavaScript function. openQcode
 * needs camera and storage permission; without it, it asks through the current activity and runs
 * itself again once both are granted. It then reads the request JSON and starts a single or
 * continuous scan on AccessInstance. The scan's success or error each becomes a small JSON object
 * passed to callBackHtml, which posts to the Handler so the WebView is driven on that Handler's
 * thread.
 */
package com.selvono.xinao.dianfen.js;

import android.Manifest;
import android.content.Context;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js扫描二维码相关方法
 */

public class QcodeFunc {

    private Context mContext;

    private Handler mHandler = null;
    private WebView mWebView = null;

    public QcodeFunc(Context context, Handler handler, WebView webview) {
        mContext = context;
        mHandler = handler;
        mWebView = webview;
    }

    /**
     * Page JavaScript calls this method. If json cannot be parsed, a toast is shown and neither
     * callback runs, so the page gets no answer.
     */
    @JavascriptInterface
    //{"type":"1:单扫描,其他:连续扫描","result":"连续扫描时传入的参数","sCallback":"成功回调函数","fCallback":"失败回调函数"}
    public void openQcode(final String json) {
        String[] permission = new String[]{Manifest.permission.CAMERA, Manifest.permission
                .READ_EXTERNAL_STORAGE};
        if (XXPermissions.isHasPermission(mContext, permission)) {
            try {
                JSONObject obj = new JSONObject(json);
                //扫码类型:1单扫描,其他连续扫描
                int type = obj.optInt("type", 1);
                //连续扫描时传入的参数
                final String result = obj.optString("result");
                //成功回调函数
                final String sCallback = obj.optString("sCallback");
                //失败回调函数
                final String fCallback = obj.optString("fCallback");
                // Only type 1, which is also what a missing type gives, runs a single scan. Any
                // other value, e.g. 0 or 2, runs a continuous scan and passes result through to
                // it.
                if (type == 1) {
                    AccessInstance.getInstance(mContext).goScan(new AccessInstance
                            .AccessCallBack() {
                        @Override
                        public void success(String str) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("result", str);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callBackHtml(sCallback, obj.toString());
                        }

                        @Override
                        public void error(String err) {
                            JSONObject obj = new JSONObject();
                            try {
                                // The scanner's err text is dropped, so the page learns of failure
                                // only as {"status":"error"}. The continuous branch below sends
                                // the same shapes.
                                obj.put("status", "error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callBackHtml(fCallback, obj.toString());
                        }
                    });
                } else {
                    AccessInstance.getInstance(mContext).goScanContinuous(new AccessInstance
                            .AccessCallBack() {
                        @Override
                        public void success(String str) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("result", str);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callBackHtml(sCallback, obj.toString());
                        }

                        @Override
                        public void error(String err) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("status", "error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callBackHtml(fCallback, obj.toString());
                        }
                    }, result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            // Asks for both permissions on the activity ActivityUtil reports as current. On
            // success openQcode(json) runs again and now takes the branch above.
            XXPermissions
                    .with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Manifest.permission.CAMERA, Manifest.permission
                            .READ_EXTERNAL_STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // If just one of the two is granted, isAll is false and the request
                            // ends without any page callback.
                            if (isAll) {
                                openQcode(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    /**
     * Runs callback(result) in the page. The post makes the WebView call happen on the Handler's
     * thread rather than on the background thread that runs JavascriptInterface methods.
     */
    private void callBackHtml(final String callback, final String result) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Order matters. Each \/ first becomes /, then backslashes are doubled before
                // quotes and line breaks get escapes, so the new escapes stay single; e.g.
                // {"result":"a'b"} becomes {"result":"a\'b"}. % becomes %25, so the URL decoding
                // applied to javascript: URLs yields % again.
                if (mWebView != null) {
                    // 转义后作为js字符串参数传入，避免内容中的引号破坏脚本
                    String safe = result.replaceAll("\\\\/", "/").replace("\\", "\\\\")
                            .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                            .replace("%", "%25");
                    // The page function gets one quoted string, e.g. cb('{"result":"x"}'), and
                    // must parse it itself to read the fields.
                    mWebView.loadUrl("javascript:" + callback + "('" + safe + "')");
                }
            }
        });
    }

}
