/*
 * Links two page calls to AccessInstance. goRecord starts a recording and, when it finishes,
 * replies with the file's path, size in bytes and name. openRecord hands a stored path to openFile
 * and sends no reply. A failed recording is answered with an empty JSON object through sendError.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.evterio.access.AccessInstance;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RecordPlugin extends Plugin {

	public RecordPlugin() {
		this.name = "recordPlugin";
	}

    @Override
	public void doMethod(String method, final JSONObject jsonObj, final WasWebview webview) {
		if ("goRecord".equals(method)) {
			AccessInstance.getInstance(webview.getContext()).goRecord(new AccessInstance.AccessCallBack() {

				@Override
				public void success(String result) {
					// Size and name come from the path the recorder returned; File.length() gives
					// 0 if nothing exists at that path.
					File file = new File(result);
					JSONObject jso = new JSONObject();
					try {
						jso.put("recordPath", result);
						jso.put("recordSize", file.length());
						jso.put("recordName", file.getName());
					} catch (JSONException e) {
					}
					sendResult(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
				}

				@Override
				public void error(String msg) {
					JSONObject jso = new JSONObject();
					sendError(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
				}

			});
		} else if ("openRecord".equals(method)) {
			String recordPath = jsonObj.optString("recordPath");
			AccessInstance.getInstance(webview.getContext()).openFile(recordPath);
		}
	}

}
