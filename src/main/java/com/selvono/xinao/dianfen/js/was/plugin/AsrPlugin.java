/*
 * Starts voice recognition through AccessInstance.goVoiceDiscern when asked for "cloundVol".
 * Recognised text is wrapped as {"result": text} and sent with sendResult. Any error is reported
 * through sendError as a fixed status and message.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.evterio.access.AccessInstance;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:   语音识别
 */

public class AsrPlugin extends Plugin {
    public AsrPlugin(){
        this.name="asrPlugin";
    }
    @Override
    public void doMethod(String methodName, final JSONObject jsonObj, final WasWebview wasWebview) {
        if ("cloundVol".equals(methodName)){
            AccessInstance.getInstance(wasWebview.getContext()).goVoiceDiscern(new AccessInstance.AccessCallBack() {
                @Override
                public void success(String msg) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("result",msg);
                    } catch (JSONException e) {

                    }
                    // object is always a JSONObject, so the instrumented toString is used.
                    sendResult(jsonObj,!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object),wasWebview);
                }

                @Override
                public void error(String msg) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("status","error");
                        // The message is fixed; the msg given to error is not forwarded to the
                        // page.
                        object.put("msg","无法识别");
                    } catch (JSONException e) {

                    }
                    sendError(jsonObj,!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object),wasWebview);
                }
            },0);

        }
    }
}
