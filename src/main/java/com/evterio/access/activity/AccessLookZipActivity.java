/*
 * Extracts the zip file named by the "path" extra into a temporary directory and lets the user
 * browse the result as a list. Extraction runs on a worker thread behind a progress dialog. The
 * listing is then filled on the UI thread into mAFiles, the list shared with the adapter. Tapping
 * a directory descends into it and records the parent in parentDirs. Tapping a file opens it
 * through AccessInstance. Back climbs one level until the root is reached. onDestroy deletes the
 * temporary directory on a separate thread.
 */
package com.evterio.access.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.adapter.AccessLookZipAdapter;
import com.evterio.access.util.FilePathUtils;
import com.evterio.access.util.Util;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查看zip界面
 */
public class AccessLookZipActivity extends AccessBaseActivity implements View.OnClickListener {

	public NBSTraceUnit _nbs_trace;
	private TextView mTitleTxt;
	private ListView mListView;
	private AccessLookZipAdapter mAdapter;
	/**
	 * This one list instance is handed to the adapter. readfile clears and refills it in place, so
	 * it must never be reassigned.
	 */
	private List<AFile> mAFiles;
	/**
	 * Maps each directory entered to its parent path. Entries are written on descent and read by
	 * goBack.
	 */
	private Map<String, String> parentDirs = new HashMap<String, String>();
	private String mFristPath;// 解压根目录
	private String mPath;// 当前目录
	private Context mContext;
	private ProgressDialog mProgressDialog;

	public AccessLookZipActivity() {
		mAFiles = new ArrayList<AFile>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_look_zip);
		// mContext must be set before initView, because the progress dialog is built with it
		// there.
		mContext = this;
		initView();
		initUnZip();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initUnZip() {
		final String path = getIntent().getStringExtra("path");
		// The title is the zip's file name without its folder or extension. For example,
		// "/sdcard/docs/report.zip" gives "report".
		mTitleTxt.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
		// 解压目标目录
		final String unZipPath = FilePathUtils.getIntance(mContext).getDefaultTempZipFilePath();
		mFristPath = unZipPath;
		mPath = unZipPath;
		// The dialog is dismissed only by the UI-thread runnable below, which runs whether or not
		// extraction succeeded.
		mProgressDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Any earlier extraction is removed first. A failed delete is logged, and
				// extraction still goes ahead.
				File f = new File(FilePathUtils.getIntance(mContext).getDefaultTempZipFilePath());
				// 判断目标文件夹是否存在
				if (f.exists()) {
					// 如果目标文件夹存在，就先删除
					try {
						Util.deletefile(f.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 开始解压
				final boolean unZipped = Util.upZipFile(new File(path), unZipPath);
				// The listing and the adapter are updated on the UI thread. If extraction failed,
				// the list stays empty but the dialog still closes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (unZipped) {
							readfile(unZipPath);
						}
						mAdapter.notifyDataSetChanged();
						mProgressDialog.dismiss();
					}
				});
			}
		}.start();
		// Created after the worker starts. It wraps the same list that is filled on the UI thread
		// once extraction ends, followed by notifyDataSetChanged.
		mAdapter = new AccessLookZipAdapter(mContext, mAFiles);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSActionInstrumentation.onItemClickEnter(view, position, this);
				AFile aFile = mAFiles.get(position);
				String path = aFile.getPath();
				if (aFile.isDirectory()) {
					mTitleTxt.setText(aFile.getName());
					readfile(path);
					mAdapter.notifyDataSetChanged();
					// readfile has already moved mPath to the tapped directory. The map therefore
					// records child to parent. For example, tapping R/a from R stores R/a → R.
					parentDirs.put(mPath, aFile.getFatherPath());
				} else {
					// Files, as opposed to directories, are handed to AccessInstance to open.
					AccessInstance.getInstance(mContext).openFile(path);
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});
	}

	/**
	 * Sets mPath first, then rebuilds mAFiles from File.list, unsorted, with a directory flag for
	 * each entry. A failure part-way leaves the entries added so far and is only logged.
	 */
	private boolean readfile(String filepath) {
		mPath = filepath;
		try {
			mAFiles.clear();
			File file = new File(filepath);
			String[] files = file.list();
			int lenfile = files.length;
			// 将所有文件存入list中
			for (int i = 0; i < lenfile; i++) {
				File file2 = new File(filepath, files[i]);
				if (!file2.isDirectory()) {
					mAFiles.add(new AFile(file2.getName(), filepath, file2.getAbsolutePath(), false));
				} else if (file2.isDirectory()) {
					mAFiles.add(new AFile(file2.getName(), filepath, file2.getAbsolutePath(), true));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void initView() {
		findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
		mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
		mListView = (ListView) findViewById(R.id.as_access_zip_listview);
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("正在解压...");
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back navigates up the extracted tree and closes the screen only when it is already
			// at the root.
			goBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * At the root, back finishes the activity. Otherwise it loads the parent recorded in
	 * parentDirs and retitles the screen. Back at the root the title is the zip's name. Elsewhere
	 * it is the last path segment; for example, "/tmp/x/a" gives "a".
	 */
	private void goBack() {
		if (mPath.equals(mFristPath)) {
			finish();
		} else {
			readfile(parentDirs.get(mPath));
			if (mPath.equals(mFristPath)) {
				String path = getIntent().getStringExtra("path");
				mTitleTxt.setText(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
			} else {
				mTitleTxt.setText(mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length()));
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The temporary extraction directory is deleted on a background thread once the screen is
		// destroyed. Errors are only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					Util.deletefile(FilePathUtils.getIntance(AccessLookZipActivity.this).getDefaultTempZipFilePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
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

	//文件信息结构类
	public class AFile {
		private String name;// 文件名
		private String path;// 当前文件路径
		private String fatherPath;// 父路径
		private boolean isDirectory;// 是否是文件夹

		/**
		 * The constructor takes its arguments in the order name, parent directory, absolute path,
		 * flag, which differs from the field order. readfile passes the listed directory as the
		 * parent.
		 */
		public AFile(String name, String fatherPath, String path, boolean isDirectory) {
			this.name = name;
			this.path = path;
			this.fatherPath = fatherPath;
			this.isDirectory = isDirectory;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFatherPath() {
			return fatherPath;
		}

		public void setFatherPath(String fatherPath) {
			this.fatherPath = fatherPath;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isDirectory() {
			return isDirectory;
		}

		public void setDirectory(boolean isDirectory) {
			this.isDirectory = isDirectory;
		}

	}

}
