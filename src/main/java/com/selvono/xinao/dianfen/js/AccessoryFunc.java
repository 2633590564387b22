/*
 * Exposes an openFile method to JavaScript in a WebView, which opens a local file described by a
 * JSON string. It first checks the storage permission group through XXPermissions. Without that
 * permission, it asks the current activity for it and calls itself again with the same JSON once
 * every requested permission is granted. With permission, it takes the path either from fileName
 * directly or, when fileName is empty, from the download record that IMFileDao holds for fileID.
 * It then hands the path to AccessInstance, using openFileByType when a type is given.
 */
package com.selvono.xinao.dianfen.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.data.db.IMFileDao;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryFunc {

    private WebView mWebView = null;
    private Handler mHandler = null;
    private Context mContext = null;
    private IMFileDao mIMFileDao;

    public AccessoryFunc(Context context, Handler handler, WebView webView) {
        this.mWebView = webView;
        this.mHandler = handler;
        this.mContext = context;
        this.mIMFileDao = new IMFileDao(mContext);
    }

    @JavascriptInterface
    public void openFile(final String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            try {
                JSONObject jObj = new JSONObject(json);
                String type = jObj.optString("type");
                jObj.optString("fileName");
                String fileID = jObj.optString("fileID");
                String fileName = jObj.optString("fileName");
                // A non-empty fileName is passed on as the path as is, without an existence check.
                // The fileID lookup below is used only when fileName is missing or empty.
                if (!TextUtils.isEmpty(fileName)) {
                    if (TextUtils.isEmpty(type)) {
                        AccessInstance.getInstance(mContext).openFile(fileName);
                    } else {
                        AccessInstance.getInstance(mContext).openFileByType(type, fileName);
                    }
                } else {
                    // 未传文件名时按fileID查找已下载的文件
                    String downloadPath = mIMFileDao.getDownloadInfo(fileID);
                    if (!TextUtils.isEmpty(downloadPath)) {
                        File file = new File(downloadPath);
                        // When fileName is empty and either no download path is recorded or the
                        // recorded file is gone, nothing is opened and no message is shown.
                        if (file.exists()) {
                            if (TextUtils.isEmpty(type)) {
                                AccessInstance.getInstance(mContext).openFile(downloadPath);
                            } else {
                                AccessInstance.getInstance(mContext).openFileByType(type, downloadPath);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Only JSON that cannot be parsed reaches here; missing keys give empty strings
                // from optString instead of throwing.
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // A partial grant (isAll false) does nothing, so the file is not
                            // opened and the request is not repeated.
                            if (isAll) {
                                openFile(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // On denial, the user sees only a hint toast and the JavaScript side
                            // gets no reply.
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }
}
