/*
 * Dispatches app-level commands from the web page by methodName. goNative and goBack both hide the
 * keyboard and close the hosting activity. otaApp starts a notification download task.
 * callNativeApp checks that the target package is installed, then launches it with callArgs
 * flattened into a string map.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.app.Activity;

import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.utils.AppUtil;
import com.selvono.xinao.dianfen.utils.KeyBoardUtils;
import com.selvono.xinao.dianfen.utils.NotifiDownLoadManager;
import com.selvono.xinao.dianfen.utils.PackageUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 有关于应用 包括应用场景切换 跳转原生应用 下载
 */

public class AppPlugin extends Plugin {

    public AppPlugin(){
        this.name="appPlugin";
    }
    @Override
    public void doMethod(String methodName, final JSONObject jsonObj, WasWebview wasWebview) {
        // Precondition: the WasWebview must be created with an Activity context, otherwise this
        // cast throws ClassCastException.
        Activity activity = (Activity) wasWebview.getContext();
        if ("goNative".equals(methodName)){
            // Dismisses the soft keyboard tied to the focused view before the activity finishes.
            KeyBoardUtils.closeKeybord(activity.getCurrentFocus(), activity);
            activity.finish();
        }else if ("goBack".equals(methodName)){
            KeyBoardUtils.closeKeybord(activity.getCurrentFocus(), activity);
            activity.finish();
        }else if("otaApp".equals(methodName)){
            String url = jsonObj.optString("url");
            String appname = jsonObj.optString("appname");
            String version = jsonObj.optString("version");
            // The task name joins appname and version with an underscore, so "crm" and "2.1" give
            // "crm_2.1".
            NotifiDownLoadManager.getInstance(activity).startNotiUpdateTask(url,appname+"_"+version);
        }else if ("callNativeApp".equals(methodName)){
            String packageName = jsonObj.optString("scheme");
            // If the package is not installed, a toast is shown and no launch happens.
            if (!AppUtil.isAvilible(activity,packageName)){
                ToastUtil.showToast(activity,"没有安装该应用!");
                return;
            }
            JSONObject arguJson = jsonObj.optJSONObject("callArgs");
            Map<String,String>arguMap = new HashMap<>();
            if (arguJson!=null){
                try {
                    Iterator<String>keys=arguJson.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        String value = arguJson.getString(key);
                        arguMap.put(key,value);
                    }
                } catch (JSONException e) {
                    // The map keeps any entries read before the exception, and the app is still
                    // launched with them.
                    e.printStackTrace();
                }
            }
            PackageUtil.startAppByPackageName(activity,packageName,arguMap);
        }else if ("callApp".equals(methodName)){

        }else if ("pauseApp".equals(methodName)){

        }else if ("exitApp".equals(methodName)){

        }
    }
}
