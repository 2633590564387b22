/*
 * Shows the disclaimer page from the app's assets in a WebView and records the user's answer in
 * this activity's preferences under PROTOCOL. If AGREE is already stored, onCreate finishes at
 * once. A button click stores AGREE for protocol_agree and NO_AGREE for any other id, returns that
 * value as the result and finishes without a transition animation. Back is consumed, so only a
 * button closes the screen, and NBS calls wrap the lifecycle methods for tracing.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;

/**
 * 主要用于显示免责声明
 */
public class ProtocolActivity extends Activity {
	/**
	 * onCreate reads the stored choice under this key.
	 */
	public static final String PROTOCOL = "ProtocolActivity";
	public static final int AGREE = 1;
	public static final int NO_AGREE = -1;
	public NBSTraceUnit _nbs_trace;
	private WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getPreferences(Context.MODE_APPEND);
		// With nothing stored yet, the default NO_AGREE keeps the page showing.
		if (sp.getInt(PROTOCOL, NO_AGREE) == AGREE) {
			finish();
		}
		
		setContentView(R.layout.activity_protocol);
		web = (WebView) findViewById(R.id.protocol_content);
		NBSWebLoadInstrument.setWebViewClient(web, new WebViewClient());
		web.loadUrl("file:///android_asset/protocol.htm");
		NBSAppInstrumentation.activityCreateEndIns();
	}

	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		// Any view other than protocol_agree that reaches this handler counts as refusal.
		int agree = NO_AGREE;
		
		switch (v.getId()) {
		case R.id.protocol_agree:
			agree = AGREE;
			break;
		}

		SharedPreferences sp = getPreferences(Context.MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(PROTOCOL, agree);
		editor.commit();

		// The caller receives 1 for agreement and -1 for refusal as the result code.
		setResult(agree);
		finish();
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);  
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		// Returning true consumes Back, so it neither closes the page nor records an answer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
	    }
		
		return super.onKeyDown(keyCode, event);
	} 

	@Override
	public void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	public void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	public void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}
}
