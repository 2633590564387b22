/*
 * Records a video through AccessInstance.goVideo for goPhotograph and replies with the file's
 * path, name and size. It adds "pictureData" when the request's backType is "2". openVideo passes
 * a stored path to openFile and sends no reply. A recording failure forwards the recorder's
 * message through sendError.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.BitmapUtil;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class VideoPlugin extends Plugin {

    public VideoPlugin() {
        this.name = "videoPlugin";
    }

    @Override
    public void doMethod(String method, final JSONObject jsonObj, final WasWebview webview) {
        if ("goPhotograph".equals(method)) {
            // backType is final so the worker thread can read it after doMethod returns.
            final String backType = jsonObj.optString("backType");
            AccessInstance.getInstance(webview.getContext()).goVideo(10L, new AccessInstance.AccessCallBack() {

                @Override
                public void success(final String result) {
                    // The reply is built on a new thread, so reading the file and the optional
                    // Base64 encoding run off the thread that delivered the callback.
                    new Thread() {
                        @Override
                        public void run() {
                            File file = new File(result);
                            JSONObject jso = new JSONObject();
                            try {
                                jso.put("videoPath", result);
                                jso.put("videoName", file.getName());
                                jso.put("videoSize", file.length());
                                if ("2".equals(backType)) {
                                    jso.put("pictureData", BitmapUtil.getVideoBase64Str(result));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sendResult(jsonObj, NBSJSONObjectInstrumentation.toString(jso), webview);
                        }
                    }.start();
                }

                @Override
                public void error(String msg) {
                    sendError(jsonObj, msg, webview);
                }

            });
        } else if ("openVideo".equals(method)) {
            String videoPath = jsonObj.optString("videoPath");
            AccessInstance.getInstance(webview.getContext()).openFile(videoPath);
        }
    }

}
