/*
 * Answers the page's getLoginInfo call with the value cached under "user_info" in DataCache,
 * passed on unchanged; other method names are only logged.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.utils.LogUtil;

import org.json.JSONObject;

public class UserPlugin extends Plugin {

    public UserPlugin() {
        this.name = "userPlugin";
    }

    @Override
    public void doMethod(String method, JSONObject jsonObj, WasWebview webview) {
        LogUtil.d("Plugin", "UserPlugin.doMethod(" + method + ")");

        if ("getLoginInfo".equals(method)) {
            // The cast needs the cached value to be a String; any other type throws
            // ClassCastException.
            String msg = (String)DataCache.getInstance().get("user_info");
            sendResult(jsonObj, msg, webview);
        }
    }

}
