/*
 * Lazily creates one shared instance under a class lock and holds marker data that fillTestData
 * parses from JSON via GetMapJson into posList, which stays null until then.
 */
package com.amap.test;

import android.content.Context;
import android.util.Log;

import com.amap.bean.ReMarkerOptionsExtern;
import com.amap.json.GetMapJson;

import java.util.List;

/**
 * 通过json文件中读取，设置数据。
 * 
 */
public class DBStorage {
	private static DBStorage mDBStorage = null;
	/** 存储点位数据的list */
	public List<ReMarkerOptionsExtern> posList;
	
	public static DBStorage getInstance(){
		synchronized (DBStorage.class) {
			if (mDBStorage == null) {
				mDBStorage = new DBStorage();
			}
		}
		return mDBStorage;
	}
	private DBStorage(){
	}
	/**
	 * 填充测试数据方法，从json文件中读取点位数据。
	 */
	public void fillTestData(Context mContext) {
		GetMapJson myJson = new GetMapJson();
		// Replaces any earlier list, so each call reloads posList from the JSON source.
		posList = myJson.getListFromJson(mContext);
			Log.e("MYTAG", "解析获取的的数据大小"+posList.size());
		
	}

}
