/*
 * Shows the text of one file on a single screen. The title and the file path come from the "title"
 * and "path" intent extras. The file is read on an AsyncTask background thread, and the result
 * string, which is either the content or a short error message, is put into the message view on
 * the UI thread.
 */
package com.evterio.access.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AccessLookTXTActivity extends AccessBaseActivity implements View.OnClickListener {

	public NBSTraceUnit _nbs_trace;
	private TextView mTitleTxt;
	/**
	 * Receives either the whole file content or one of the two error messages from readTxtFile.
	 */
	private TextView mMsgTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_looktxt_access);
		initView();
		initTxt();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
		mMsgTxt = (TextView) findViewById(R.id.as_looktxt_message);
		findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
	}

	private void initTxt() {
		mTitleTxt.setText(getIntent().getStringExtra("title"));
		final String filePath = getIntent().getStringExtra("path");
		// Reading happens in doInBackground, off the main thread. onPostExecute then sets the text
		// on the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return readTxtFile(filePath);
			}

			@Override
			protected void onPostExecute(String result) {
				mMsgTxt.setText(result);
			}
		}.execute();

	}

	/**
	 * Returns the file's lines, each followed by '\n', so an empty file yields "". A missing path
	 * or a directory yields the not-found message. Any exception, including one for an unsupported
	 * charset or a failed read, yields the read-error message.
	 */
	public String readTxtFile(String strFilePath) {
		StringBuffer buffer = new StringBuffer();
		try {
			File file = new File(strFilePath);
			if (file.isFile() && file.exists()) {
				// The bytes are decoded as GBK, whatever encoding the file actually uses.
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), "GBK");
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					// readLine strips \n, \r or \r\n, so the line ends come out normalised. For
					// example, "a\r\nb" becomes "a\nb\n".
					buffer.append(lineTxt).append('\n');
				}
				// Closing the outer reader also closes the wrapped FileInputStream.
				read.close();
			} else {
				return "找不到指定的文件";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "读取文件内容出错";
		}
		return buffer.toString();
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		if (v.getId() == R.id.as_actionbar_cancel) {
			finish();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		// Key handling is deferred to the superclass, so back behaves as the base activity
		// defines.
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
