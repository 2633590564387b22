package com.selvono.xinao.dianfen.openattach;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging facade that drops output when DEBUG is false or when the message (or tag) is null or
 * empty.
 */
public final class  TLog {
    private static final String LOG_TAG="superFileLog";
    private static boolean DEBUG=true;
    private TLog(){}
    public static void e(String id){
        if(DEBUG&&!TextUtils.isEmpty(id)){
            Log.e(LOG_TAG,""+id);
        }
    }
    public static void i(String msg){
        if(DEBUG&&!TextUtils.isEmpty(msg)){
            Log.i(LOG_TAG,msg);
        }
    }
    /**
     * Here the parameter LOG_TAG shadows the class constant, so the caller's tag is used.
     */
    public static void i(String LOG_TAG,String msg){
        if(DEBUG&&!TextUtils.isEmpty(LOG_TAG)&&!TextUtils.isEmpty(msg)){
            Log.i(LOG_TAG,msg);
        }
    }
    public static void d(String LOG_TAG,String msg){
        if(DEBUG&&!TextUtils.isEmpty(LOG_TAG)&&!TextUtils.isEmpty(msg)){
            Log.d(LOG_TAG,msg);
        }
    }

    public static void d(String msg){
        if(DEBUG&&!TextUtils.isEmpty(msg)){
            Log.d(LOG_TAG,msg);
        }
    }
    public static void e(String LOG_TAG,String msg){
        if(DEBUG&&!TextUtils.isEmpty(LOG_TAG)&&!TextUtils.isEmpty(msg)){
            Log.e(LOG_TAG,msg);
        }
    }
}
