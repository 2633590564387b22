/*
 * Sends analytics events through ZhugeSDK, attaching a fixed "产品名称" property to each event and,
 * depending on the overload, a page name, one key/value pair or a whole map. It also times a stay
 * on a named feature using two shared static fields. setModelName stores the name and the start
 * time, tackSoftCenterDuration turns the elapsed time into a "停留时长" event, and resetData clears
 * both fields. Call setModelName before tackSoftCenterDuration, or nothing is sent.
 */
package com.selvono.xinao.dianfen.utils;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZhuGeUtil {

    /**进入页面时间*/
    public static long ENTER_TIME = 0L;
    /**页面名称*/
    public static String MODEL_NAME = "";

    public static  void track(Context context,String event){
        // Forwards to the two-argument trackEvent, so the event carries only the product property.
        trackEvent(context, event);
    }

    public static  void track(Context context, String event, String key){
    }

    public static  void track(Context context, String event, String key, String value){
    }        

    /**
     * 发送埋点事件
     */
    public static void trackEvent(Context context, String trackEventName){
        // Each overload sends a JSON object whose first property is the product name, and prints
        // any failure instead of throwing it.
        JSONObject object = new JSONObject();
        try {
            object.put("产品名称","iCRM");  //事件属性
            ZhugeSDK.getInstance().track(context, trackEventName, object);  //发送事件,跟踪数据
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 给埋点事件添加参数
     */
    public static void trackEvent(String trackEventName,String pageName){
        JSONObject object = new JSONObject();
        try {
            object.put("产品名称","iCRM");  //事件属性
            object.put("当前页面名称", pageName);  //事件属性
            // With no context parameter, the application context from Utils.getApp() is passed to
            // the SDK.
            ZhugeSDK.getInstance().track(Utils.getApp(), trackEventName, object);  //发送事件,跟踪数据
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义参数key value
     *
     */
    public static void trackEvent(Context context, String trackEventName, String trackEventKey, String trackEventVlue){
        JSONObject object = new JSONObject();
        try {
            // A null context falls back to the application context, so callers without an Activity
            // can still send events.
            Context app = context == null ? Utils.getApp() : context;
            object.put("产品名称","iCRM");  //事件属性
            // Put after the product name, so a key equal to "产品名称" replaces that value.
            object.put(trackEventKey, trackEventVlue);
            ZhugeSDK.getInstance().track(app, trackEventName, object);  //发送事件,跟踪数据
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义参数
     *
     * @param trackEventName
     * @param valueMap
     */
    public static void trackEvent(String trackEventName, Map<String,String> valueMap){
        JSONObject object = new JSONObject();
        try {
            object.put("产品名称","iCRM");  //事件属性
            // Map entries are copied after the product property and can overwrite it; a null map
            // throws inside the try, so the event is not sent.
            for (String key : valueMap.keySet()) {
                object.put(key, valueMap.get(key));
            }
            ZhugeSDK.getInstance().track(Utils.getApp(), trackEventName, object);  //发送事件,跟踪数据
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统计应用中心停留时长
     *
     * ENTER_TIME 进入应用中心的时间
     * 当前时间 - 进入应用中心的时间 = 停留时长（秒）
     */
    public static void tackSoftCenterDuration() {
        // Requires a prior setModelName; after resetData, ENTER_TIME is 0 and MODEL_NAME is empty,
        // so nothing is sent.
        if(ENTER_TIME > 1 && !TextUtils.isEmpty(MODEL_NAME)) {
            long stayMillis = System.currentTimeMillis() - ENTER_TIME;
            // Example: entered at 10,000 ms, now 12,500 ms, gives 2,500 ms, which is 2.5 seconds
            // and formats as "2.50".
            double second = stayMillis / 1000.0;
            if(second > 0){

                final DecimalFormat df = new DecimalFormat("0.00");
                // 格式化
                String format = df.format(second);

                HashMap<String, String> params = new HashMap<>();
                params.put("功能名称", MODEL_NAME);
                params.put("停留时长", format);
                trackEvent("iCRM_应用中心停留时长", params);

                // Clears the fields only after a send, so the same stay is not reported twice.
                resetData();
            }

        }
    }

    /**
     * 设置进入页面时间和页面名称
     * @param modelName
     */
    public static void setModelName(String modelName) {
        // Calling again replaces the name and restarts the timer, discarding any unreported stay.
        ZhuGeUtil.MODEL_NAME = modelName;
        ZhuGeUtil.ENTER_TIME = System.currentTimeMillis();
    }

    /**
     * 重置数据
     */
    public static void resetData(){
        ZhuGeUtil.ENTER_TIME = 0;
        ZhuGeUtil.MODEL_NAME = "";
    }
}
