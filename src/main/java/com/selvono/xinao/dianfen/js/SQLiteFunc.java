/*
 * Runs SQL sent by a web page against the database held by DbOpenHelper and returns the outcome by
 * running a named JavaScript function. Each entry point parses a JSON request and binds its
 * parameters as strings. It then sends rows, "true", "false" or an error message to sCallback or
 * fCallback through callBackHtml. executeSqls alone wraps its statements in a transaction, and
 * calls reach the WebView only through the Handler.
 */
package com.selvono.xinao.dianfen.js;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js数据库相关方法
 */

public class SQLiteFunc {
	
	private Context mContext;
	
	private DbOpenHelper mDbOpenHelper;

	private Handler mHandler = null;
	private WebView mWebView = null;
	
	public SQLiteFunc(Context context, Handler handler, WebView webview) {
		mWebView = webview;
		mHandler = handler;
		mContext = context;
		mDbOpenHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * The values to bind from the page's params: an array's values as they are, or the text "[a,b]"
	 * split at its commas; none when params is empty.
	 */
	public static String[] bindArgs(JSONObject obj, String[] none) {
		// An array is read item by item with optString, so ["x",1] binds "x" and "1".
		JSONArray paramList = obj.optJSONArray("params");
		if (paramList != null) {
			String[] values = new String[paramList.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = paramList.optString(i);
			}
			return values;
		}
		String params = obj.optString("params");
		if (TextUtils.isEmpty(params)) {
			return none;
		}
		// Brackets are dropped only when both ends have them. The rest splits at every comma with
		// spaces kept, so "[a, b]" gives "a" and " b", and no value can hold a comma.
		if (params.startsWith("[") && params.endsWith("]")) {
			params = params.substring(1, params.length() - 1);
		}
		return params.split(",");
	}

	@JavascriptInterface
	// {"sql":"sql statement","params":"[a,a,b,f]","sCallback":"success
	// access","fCallback":"error access"}
    public void executeQuery(String json) {
		// Declared outside try so the catches can use it; it stays empty if the JSON itself fails
		// to parse.
		String fCallback = "";
		try {
			JSONObject obj = new JSONObject(json);
			String sql = obj.optString("sql");
			String sCallback = obj.optString("sCallback");
			fCallback = obj.optString("fCallback");
			SQLiteDatabase db = mDbOpenHelper.getReadableDatabase();
			if (db.isOpen()) {
				Cursor cursor = null;
				// null is passed when params is empty, which rawQuery takes as no arguments.
				String sqlParams[] = bindArgs(obj, null);
				if (db instanceof SQLiteDatabase) {
					cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, sqlParams);
				} else {
					cursor = db.rawQuery(sql, sqlParams);
				}
				JSONArray objArray = new JSONArray();
				try {
					// Each column is read with getString, so numbers arrive as text, e.g.
					// {"id":"1","name":"a"}. A NULL column gives null, and JSONObject.put with
					// null removes the key, so that column is absent from the row.
					while (cursor.moveToNext()) {
						String[] cns = cursor.getColumnNames();
						int count = cns.length;
						JSONObject object = new JSONObject();
						for (int i = 0; i < count; i++) {
							String val = cursor.getString(i);
							object.put(cns[i], val);
						}
						objArray.put(object);
					}
				} finally {
					cursor.close();
				}
				callBackHtml(sCallback, !(objArray instanceof JSONArray) ? objArray.toString() : NBSJSONArrayInstrumentation.toString(objArray));
			} else {
				callBackHtml(fCallback, "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		} catch (JSONException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		}
	}

	/**
	 * Runs one statement that returns no rows and reports "true". Empty params gives a zero-length
	 * array here rather than the null that executeQuery passes.
	 */
	@JavascriptInterface
	// {"sql":"sql statement","params":"[a,a,b,f]","sCallback":"success
	// access","fCallback":"error access"}
	public void execute(String json) {
		String fCallback = "";
		try {
			JSONObject obj = new JSONObject(json);
			String sql = obj.optString("sql");
			String sCallback = obj.optString("sCallback");
			fCallback = obj.optString("fCallback");
			SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				String sqlParams[] = bindArgs(obj, new String[0]);
				if (db instanceof SQLiteDatabase) {
					NBSSQLiteInstrumentation.execSQL(db, sql, sqlParams);
				} else {
					db.execSQL(sql, sqlParams);
				}
				callBackHtml(sCallback, "true");
			} else {
				callBackHtml(fCallback, "false");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		} catch (JSONException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		}
	}

	/**
	 * params must hold, at each statement's index, an array of that statement's bound values. The
	 * string form that bindArgs reads is not accepted here, and getString turns numbers into text.
	 */
	@JavascriptInterface
	// {"sql":["sql statement"],"params":[["a"]],"sCallback":"success
	// cb","fCallback":"failured cb"}
	public void executeSqls(String json) {
		String fCallback = "";
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray sqls = obj.optJSONArray("sql");
			JSONArray params = obj.optJSONArray("params");
			String sCallback = obj.optString("sCallback");
			fCallback = obj.optString("fCallback");
			SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
			if (db.isOpen()) {
				// Any SQLException or JSONException, such as a missing params entry, leaves the
				// try before setTransactionSuccessful. endTransaction then rolls back every
				// earlier statement and the catch reports to fCallback; e.g. if the second of two
				// inserts fails, neither stays. With no sql array, an empty transaction commits
				// and true is sent.
				db.beginTransaction();
				try {
					if (sqls != null) {
						for (int index = 0; index < sqls.length(); index++) {
							String sql = sqls.getString(index);
							JSONArray sqlParam = params.getJSONArray(index);
							String sqlParams[] = new String[sqlParam.length()];
							for (int i = 0; i < sqlParams.length; i++) {
								sqlParams[i] = sqlParam.getString(i);
							}
							if (db instanceof SQLiteDatabase) {
								NBSSQLiteInstrumentation.execSQL(db, sql, sqlParams);
							} else {
								db.execSQL(sql, sqlParams);
							}
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				callBackHtml(sCallback, "true");
			} else {
				callBackHtml(fCallback, "false");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		} catch (JSONException e) {
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
			e.printStackTrace();
			callBackHtml(fCallback, e.getMessage());
		}
	}
	
	/**
	 * Posts so the WebView is called on the Handler's thread rather than on the background thread
	 * that runs JavascriptInterface methods.
	 */
	private void callBackHtml(final String callback, final String result) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mWebView != null) {
					// 转义后作为js字符串参数传入，避免内容中的引号破坏脚本
					String safe = result.replaceAll("\\\\/", "/").replace("\\", "\\\\")
							.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
							.replace("%", "\\u0025");
					mWebView.loadUrl("javascript:" + callback + "('" + safe + "')");
				}
			}
		});
	}

}
