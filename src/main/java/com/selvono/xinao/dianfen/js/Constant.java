/*
 * Holds fixed values shared by the JavaScript bridge classes: JSON and intent keys, broadcast
 * action names, request codes, permission groups, the call strings a page uses and file format
 * tags. None of them changes at run time. ACTION_PRE alone is computed, from AppContext, when the
 * class is first initialized, so AppContext.getInstance() must already return an instance by then.
 */
package com.selvono.xinao.dianfen.js;

import android.Manifest;

import com.selvono.xinao.dianfen.AppContext;

/**
 * js相关常量
 */

public class Constant {
	
	public final static String operation="operation";
    public final static String version_name="version_name";
    public final static String BROADCAST_PATH="broadcast_path";
	
	public final static String SHARED_PREFERENCES_FILE = "kingnodecrm_data";
	
	/**
	 * The package name is joined with no separator. For a package a.b the key below is
	 * a.bCLOUNDVOL_JS_TITILE and ACTION_SHOW_VOICE is a.bshow.voice, so any receiver must build
	 * its action from the same prefix.
	 */
	public static final String ACTION_PRE = AppContext.getInstance().getPackageName();
	
	public static final String CLOUNDVOL_JS_TITILE = ACTION_PRE+"CLOUNDVOL_JS_TITILE";
	public static final String CLOUNDVOL_JS_JSON_DATE = ACTION_PRE+"CLOUNDVOL_JS_JSON_DATE";
	
	public static final String backToList = "backToList";
	
	public static final String LOADWEB_URL_KEY = "LOADWEB_URI";
	
	public static final String SAVE_IMAGE_PATH = "save_image_path";
	public static final int PICTURE = 18;
	public static final int PICTURE_TWO = 4;
	public static final int VIDEO = 3;
	public static final int RECORD = 28;
	



	/**
	 * 获取相片的 code 传递时使用
	 */
	public static final int MEDIA_PHOTO_CALLBACK_V5 = 501;
	public static final int GRAPH_PHOTO_CALLSELF_V5 = 502;
	public static final int MEDIA_VIDEO_CALLBACK_V5 = 503;
	
	/**
	 * 自动集成前默认业服io
	 */
	public static final String DEFAULT_IP = "DEFAULT_IP";
	public static final String DEFAULT_IP_VALUE = "test.server.example";
	public static final String DEFAULT_PWD = "DEFAULT_PASSWORD_PLACEHOLDER";
	
	// 启动设置页面js方法中的openPhone，在js中向java传递的方法参数需要加上括号、参数
	public static final String goNative = "goNative";
	public static final String openPhone = "openPhone()";
	public static final String goPhotograph = "goPhotograph()";
	public static final String goPhoto = "goPhoto()";
	public static final String openPhoto = "openPhoto()";
	public static final String goRecord = "goRecord()";
	public static final String openRecord = "openRecord()";
	public static final String goVideo = "goVideo()";
	public static final String openVideo = "openVideo()";
	public static final String openMsg = "openMsg()";
	public static final String openEmail = "openEmail()";

	/**
	 * Groups storage writing and phone calls so they can be checked or requested as one array.
	 */
	public static final String[] PERMS_WRITE_CALL = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE
	};

	/**
	 * Puts all six permissions in one array, so a single check or request covers storage, phone
	 * state, camera, microphone, contacts and coarse location.
	 */
	public static final String[] PERMS_ALL = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.ACCESS_COARSE_LOCATION

	};


	public static final String ACTION_SHOW_VOICE = ACTION_PRE + "show.voice";
	public static final String FINISH_CHOOSE_IMAGE = ACTION_PRE + "close.activity";

	/**
	 * v5 支持的 格式。
	 */
	public static final String WORD_V5 = "word";
	public static final String TXT_V5 = "txt";
	public static final String PDF_V5 = "pdf";
	public static final String IMAGE_V5 = "image";
	public static final String VOICE_V5 = "voice";
	public static final String VIDEO_V5 = "video";
	//goNextPage=1 从上一页面跳转到下一页
	public final static String goNextPage ="goNextPage=1";

	
}
