/*
 * Wraps android.util.Log behind a static DEBUG switch, so a call is dropped when the switch is off
 * or when the message, or a given tag, is empty. The one-argument forms log under the fixed tag
 * superFileLog.
 */
package com.selvono.xinao.dianfen.openattach;

import android.text.TextUtils;
import android.util.Log;

public final class  TLog {
    private static final String LOG_TAG="superFileLog";
    /**
     * This field is not final, yet nothing in this class reassigns it, so logging stays enabled.
     */
    private static boolean DEBUG=true;
    private TLog(){}
    public static void e(String msg){
        if(DEBUG&&!TextUtils.isEmpty(msg)){
            Log.e(LOG_TAG,""+msg);
        }
    }
    public static void i(String msg){
        if(DEBUG&&!TextUtils.isEmpty(msg)){
            Log.i(LOG_TAG,msg);
        }
    }
    public static void i(String tag,String msg){
        if(DEBUG&&!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg)){
            Log.i(tag,msg);
        }
    }
    public static void d(String tag,String msg){
        if(DEBUG&&!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg)){
            Log.d(tag,msg);
        }
    }

    public static void d(String msg){
        if(DEBUG&&!TextUtils.isEmpty(msg)){
            Log.d(LOG_TAG,msg);
        }
    }
    public static void e(String tag,String msg){
        if(DEBUG&&!TextUtils.isEmpty(tag)&&!TextUtils.isEmpty(msg)){
            Log.e(tag,msg);
        }
    }
}
