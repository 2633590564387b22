/*
 * Runs SQL sent by the page against the DbOpenHelper database and replies with rows or a status.
 * executeQuery returns each row as a JSON object keyed by column name. execute runs one statement
 * and answers "true". executeSqls runs a list of statements inside one transaction. A closed
 * database or an SQLException is reported through sendError instead of a result.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.js.SQLiteFunc;
import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class SqlitePlugin extends Plugin {

	public SqlitePlugin() {
		this.name = "sqlitePlugin";
	}

	@Override
	public void doMethod(String method, JSONObject jsonObj, WasWebview webview) {
		SQLiteDatabase sqldb = DbOpenHelper.getInstance(webview.getContext()).getReadableDatabase();
		if ("executeQuery".equals(method)) {
			String sql = jsonObj.optString("sql");
			if (sqldb.isOpen()) {
				String[] strs = SQLiteFunc.bindArgs(jsonObj, null);
				JSONArray rutJa = new JSONArray();
				Cursor cursorList = null;
				try {
                    if (!(sqldb instanceof SQLiteDatabase)) {
                        cursorList = sqldb.rawQuery(sql, strs);
                    } else {
                        cursorList = NBSSQLiteInstrumentation.rawQuery(sqldb, sql, strs);
                    }
					while (cursorList.moveToNext()) {
						String[] colName = cursorList.getColumnNames();
						JSONObject rutJo = new JSONObject();
						for (int i = 0; i < colName.length; i++) {
							// Every column is read as text. A row with id 5 and a NULL name
							// therefore becomes {"id":"5"}: the number turns into a string, and
							// putting a null value leaves the key out.
							rutJo.put(colName[i], cursorList.getString(i));
						}
						rutJa.put(rutJo);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					sendError(jsonObj, e.getMessage(), webview);
					// Returns early so no result follows the error; the finally block still closes
					// the cursor.
					return;
				} catch (JSONException e) {
					// A JSONException ends the row loop but falls through, so the rows built so
					// far are still sent.
					e.printStackTrace();
				} finally {
					if (cursorList != null) {
						cursorList.close();
					}
				}
				sendResult(jsonObj, NBSJSONArrayInstrumentation.toString(rutJa), webview);
			} else {
				sendError(jsonObj, "", webview);
			}
		} else if ("execute".equals(method)) {
			String sql = jsonObj.optString("sql");
			if (sqldb.isOpen()) {
				String[] strs = SQLiteFunc.bindArgs(jsonObj, new String[0]);
				try {
					if (!(sqldb instanceof SQLiteDatabase)) {
						sqldb.execSQL(sql, strs);
					} else {
						NBSSQLiteInstrumentation.execSQL(sqldb, sql, strs);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					sendError(jsonObj, e.getMessage(), webview);
					return;
				}
				sendResult(jsonObj, "true", webview);
			} else {
				sendError(jsonObj, "false", webview);
			}
		} else if ("executeSqls".equals(method)) {
			JSONArray nativeSqlJa = jsonObj.optJSONArray("sql");
			JSONArray paramsJa = jsonObj.optJSONArray("params");
			if (sqldb.isOpen()) {
				sqldb.beginTransaction();
				boolean ok = true;
				if (nativeSqlJa != null) {
					int len = nativeSqlJa.length();
					try {
						for (int i = 0; i < len; i++) {
							String nativeSql = nativeSqlJa.getString(i);
							// Statement i uses params[i], with each parameter read as a string. A
							// missing "params" array, or one with fewer entries than "sql", throws
							// here and marks the batch as failed.
							JSONArray nativeParam1 = paramsJa.getJSONArray(i);
							String[] strs = new String[nativeParam1.length()];
							for (int j = 0; j < strs.length; j++) {
								strs[j] = nativeParam1.getString(j);
							}
							if (!(sqldb instanceof SQLiteDatabase)) {
                                sqldb.execSQL(nativeSql, strs);
                            } else {
                                NBSSQLiteInstrumentation.execSQL(sqldb, nativeSql, strs);
                            }
						}
					} catch (Exception e) {
						e.printStackTrace();
						ok = false;
					}
				}
				// Only a fully successful batch is marked successful, so endTransaction either
				// commits every statement or rolls them all back. If "sql" is missing, the empty
				// transaction commits and "true" is sent.
				if (ok) {
					sqldb.setTransactionSuccessful();
				}
				sqldb.endTransaction();
				if (ok) {
					sendResult(jsonObj, "true", webview);
				} else {
					sendError(jsonObj, "false", webview);
				}
			} else {
				sendError(jsonObj, "false", webview);
			}
		}

	}

}
