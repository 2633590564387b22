/*
 * Wraps one speech recognizer from the com.iflytek.cloud SDK for dictation. init() registers the
 * SDK with the context and sets up the recognizer to return JSON results in simplified Chinese
 * with punctuation, and to save each recording as a WAV file. setListener() must be called before
 * start(), and both start() and stop() use the recognizer that init() creates.
 * checkLocalResource() reads the SDK's "asr" status, opens the engine settings when no dictation
 * resource is found, and returns a message string.
 */
package com.evterio.access.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 科大讯飞，在线语音识别助手
 */
public class CloundVolHelper {

	private Context ct;

	public CloundVolHelper(Context ct) {
		this.ct = ct;
	}

	private SpeechRecognizer mIat;

	/**
	 * Call this before start() or stop(), because mIat is only assigned here.
	 */
	public void init() {
		SpeechUtility.createUtility(ct, "appid=" + "YOUR_APP_ID");
		// 初始化识别对象
		mIat = SpeechRecognizer.createRecognizer(ct, new InitListener() {
			@Override
			public void onInit(int code) {
				if (code != 0) {
					Toast.makeText(ct, "初始化语音识别失败：" + code, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 清空参数
		mIat.setParameter("params", null);
		// 设置识别结果格式
		mIat.setParameter("result_type", "json");
		// 设置识别语言,为简体中文
		mIat.setParameter("language", "zh_cn");
		// 设置前端点、后端点超时
		mIat.setParameter("vad_bos", "4000");
		mIat.setParameter("vad_eos", "1000");
		mIat.setParameter("asr_ptt", "1");// 开启标点符号
		// 保存录音为 iat.wav 文件
		mIat.setParameter("audio_format", "wav");
		// The recording goes under the external storage root, for example <root>/msc/iat.wav.
		mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");

	}

	public void setListener(RecognizerListener mRecognizerListener) {
		this.mRecognizerListener = mRecognizerListener;
	}

	private RecognizerListener mRecognizerListener;

	/**
	 * 开始听写
	 */
	public boolean start() {
		// Without a listener no session is started and false is returned.
		if (mRecognizerListener == null) {
			return false;
		}
		// startListening returns a code, and only 0 counts as success.
		return mIat.startListening(mRecognizerListener) == 0;
	}

	/**
	 * 停止听写
	 */
	public void stop() {
		mIat.stopListening();
	}

	/**
	 * 弹下载提示
	 */
	private void install() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setMessage("检测到您未安装语记！\n是否前往下载语记？");
		builder.setTitle("下载提示");

		builder.setPositiveButton("确认前往", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 转到语音+的应用下载页面
				String url = SpeechUtility.getUtility().getComponentUrl();
				// 处理开始安装
				processInstall(ct, url, "SpeechService.apk");
			}
		});

		builder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Opens the URL in whichever activity handles ACTION_VIEW, then always returns true.
	 */
	private boolean processInstall(Context context, String url, String apkname) {
		Uri uri = Uri.parse(url);
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}

	/**
	 * 判断语音资源是否安装。
	 */
	public static String checkLocalResource() {
		String params = SpeechUtility.getUtility().getParameter("asr");
		try {
			JSONObject josnresult = new JSONObject(params);
			int ret = josnresult.getInt("ret");
			switch (ret) {
			case 20004:
				SpeechUtility.getUtility().openEngineSettings("asr");
				return "获取结果出错，跳转至资源下载页面";
			case 20018:
				return "语记版本过低，请更新后使用本地功能";
			case 0:
				JSONObject result = josnresult.getJSONObject("result");
				JSONArray asrs = result.optJSONArray("asr");
				int i = 0;
				if (asrs == null) {
					// 需要下载听写资源
					SpeechUtility.getUtility().openEngineSettings("asr");
					return "没有听写资源，跳转至资源下载页面";
				}
				// Stops at the first entry whose domain is "iat". If none matches, i ends at
				// asrs.length(): for domains ["sms"], i becomes 1, and 1 >= 1 opens the settings.
				for (; i < asrs.length(); i++) {
					JSONObject asresult = asrs.getJSONObject(i);
					Object domain = asresult.get("domain");
					if ("iat".equals(domain)) {
						break;
					}
				}
				if (i >= asrs.length()) {
					// 需要下载听写资源
					SpeechUtility.getUtility().openEngineSettings("asr");
					return "没有听写资源，跳转至资源下载页面";
				}
				break;
			}

		} catch (Exception e) {
			// Any failure to parse params, or a missing "ret" or "result", ends here.
			SpeechUtility.getUtility().openEngineSettings("asr");
			return "获取结果出错，跳转至资源下载页面";
		}
		// An empty string means an "iat" resource was found, or ret was a code the switch does not
		// handle.
		return "";
	}
}
