/*
 * Keeps saved login accounts in the login_account table, reached through the shared DbOpenHelper
 * instance. Each row holds a name, a password and an isSavePwd flag stored as the string "1" or
 * "0". findAllUA turns rows back into UASel objects, and the write methods all match rows by name.
 * Each method does nothing when the database handle reports it is not open.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.xinao.dianfen.entity.UASel;

import java.util.ArrayList;
import java.util.List;

public class UserDao {
	private DbOpenHelper dbOpenHelper;


	public UserDao(Context context) {
		dbOpenHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * 获取所有账户
	 */
	public List<UASel> findAllUA() {
		List<UASel> list = new ArrayList<>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from login_account", null);
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String pwd = cursor.getString(cursor.getColumnIndex("pwd"));
				String temp = cursor.getString(cursor.getColumnIndex("isSavePwd"));
				// Only the exact string "1" counts as saved; "0" or any other stored value gives
				// false.
				boolean isSavePwd = temp.equals("1");
				list.add(new UASel(name, pwd, isSavePwd));
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 添加账户
	 */
	public void insertOrUpdateUA(UASel loginAccount) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {

			// Deleting rows with this name before inserting means a repeated save of the same name
			// replaces its row rather than adding another.
			db.delete("login_account", "name=?", new String[]{loginAccount.getLoginName()});

			ContentValues values = new ContentValues();
			values.put("name", loginAccount.getLoginName());
			values.put("pwd", loginAccount.getLoginPwd());
			values.put("isSavePwd", loginAccount.isSavePwd() ? "1" : "0");
			db.insert("login_account", null, values);
		}
	}

	/**
	 * 清空密码
	 */
	public void clearPwd(String userName) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			// Clearing the password also resets the flag to "0", so findAllUA then reports the
			// account as not saving a password.
			values.put("pwd", "");
			values.put("isSavePwd", "0");
			db.update("login_account", values, "name=?", new String[]{userName});
		}
	}

	/**
	 * 删除用户
	 */
	public void deleteUs(String userName) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete("login_account", "name=?", new String[]{userName});
		}
	}

	/**
	 * 更新用户密码
	 */
	public void  updateUs(String userName, String pwd){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("pwd", pwd);
			db.update("login_account", values, "name=?", new String[]{userName});
		}
	}

}
