/*
 * Runs business-card recognition for "bcardScan" through AccessInstance.goVCardDiscern. The
 * recogniser's success message is passed to the page unchanged through sendResult. Any error is
 * reported as {"status":"cancel"} through sendError.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.content.Context;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.evterio.access.AccessInstance;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:   名片扫描
 */

public class CardscanPlugin extends Plugin {
    public CardscanPlugin(){
        this.name="cardscanPlugin";
    }
    @Override
    public void doMethod(String methodName, final JSONObject jsonObj, final WasWebview wasWebview) {
        final Context context = wasWebview.getContext();
        if ("bcardScan".equals(methodName)){
            String bcardType = jsonObj.optString("bcardType");
            // Only bcardType "capture" selects mode 1; any other value, or an absent one, selects
            // mode 2.
            int type=2;
            if ("capture".equals(bcardType)){
                type=1;
            }
            AccessInstance.getInstance(context).goVCardDiscern(type, new AccessInstance.AccessCallBack() {
                @Override
                public void success(String msg) {
                    sendResult(jsonObj,msg,wasWebview);
                }

                @Override
                public void error(String msg) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("status","cancel");
                    } catch (JSONException e) {

                    }
                    // Every error is reported as "cancel" and msg is dropped, so the page cannot
                    // tell a failure from a cancellation.
                    sendError(jsonObj,!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object),wasWebview);
                }
            });
        }
    }
}
