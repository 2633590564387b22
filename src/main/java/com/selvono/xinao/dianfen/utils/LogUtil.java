package com.selvono.xinao.dianfen.utils;

import android.util.Log;

/**
 * 
 * <pre>
 * log工具类 , 控制log日志关闭
 *
 * </pre>
 */
public class LogUtil {

	/**
	 * 是否需要打印日志 , true: 打印 ,false 不打印.
	 */
	private static boolean DEBUG = true;

	public static void i(String TAG, String msg) {
		if (DEBUG)
			Log.i(TAG, msg);
	}

	public static void e(String TAG, String msg) {
		if (DEBUG)
			Log.e(TAG, msg);
	}

	public static void d(String TAG, String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

}
