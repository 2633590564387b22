/*
 * Starts a code scan through AccessInstance when the page calls openQcode, and sends each scanned
 * text back to the caller as a JSON object. The "type" field picks the mode. A value of 1, which
 * is also the default when the field is missing, asks for one scan via goScan. Any other value
 * uses goScanContinuous and passes along the request's "result" string. Successes go out through
 * sendResult as {"result": text}, and failures through sendError as {"status":"error"}; both are
 * tied to the original request object.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.content.Context;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.evterio.access.AccessInstance;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class QcodePlugin extends Plugin {

	public QcodePlugin() {
		this.name = "qcodePlugin";
	}

	@Override
	public void doMethod(String method, final JSONObject jsonObj, final WasWebview webview) {
		if ("openQcode".equals(method)) {
			int type = jsonObj.optInt("type", 1);
			String result = jsonObj.optString("result");
			Context context = webview.getContext();
			if (type == 1) {//返回一次
				AccessInstance.getInstance(context).goScan(new AccessInstance.AccessCallBack() {

					@Override
					public void success(String msg) {
						JSONObject jso = new JSONObject();
						try {
							jso.put("result", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// jsonObj is final so the callback can still answer the request that
						// started the scan after doMethod has returned.
						sendResult(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
					}

					@Override
					public void error(String msg) {
						JSONObject jso = new JSONObject();
						try {
							jso.put("status", "error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendError(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
					}

				});
			} else {//返回多次
				AccessInstance.getInstance(context).goScanContinuous(new AccessInstance.AccessCallBack() {

					@Override
					public void success(String msg) {//返回多次
						JSONObject jso = new JSONObject();
						try {
							jso.put("result", msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendResult(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
					}

					@Override
					public void error(String msg) {
						JSONObject jso = new JSONObject();
						try {
							jso.put("status", "error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendError(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
					}

				}, result);
			}
		}

	}

}
