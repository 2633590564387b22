package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A named plugin a page calls through WasWebview's xSimpleEnaber object. It answers the call by
 * running the call's sCallback (or, on failure, fCallback) with the result as one string argument.
 */
@SuppressWarnings("serial")
public abstract class Plugin implements Serializable {

    protected String name;

    public String getName() {
        return name;
    }

    public abstract void doMethod(String method, JSONObject args, WasWebview webview);

    public void sendResult(JSONObject args, String result, WasWebview webview) {
        callBack(args.optString("sCallback"), result, webview);
    }

    public void sendError(JSONObject args, String err, WasWebview webview) {
        callBack(args.optString("fCallback"), err, webview);
    }

    private static void callBack(String callback, String result, WasWebview webview) {
        // 转义后作为js字符串参数传入，避免内容中的引号破坏脚本
        String safe = String.valueOf(result).replaceAll("\\\\/", "/").replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("%", "%25");
        webview.execJS(callback + "('" + safe + "')");
    }
}
