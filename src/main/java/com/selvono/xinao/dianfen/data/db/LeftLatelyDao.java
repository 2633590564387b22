/*
 * Stores and lists recently opened module entries in the left_lately table. addLately replaces any
 * row with the same function key by a new row stamped with the current time. findAllLately reads
 * every row back as Lately objects built from icon, name, key and url.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class LeftLatelyDao {

    private DbOpenHelper dbOpenHelper;

    public LeftLatelyDao(Context context) {
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * 获取最近打开模块列表.
     */
    public List<Lately> findAllLately() {
        // Stays empty when the database is not open or the table has no rows.
        List<Lately> list = new ArrayList<Lately>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor;
            if(!(db instanceof SQLiteDatabase)){
                // There is no ORDER BY and the time column is not read, so the list comes back in
                // whatever order SQLite returns.
                cursor = db.rawQuery("select * from " + "left_lately" + " ", null);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from " + "left_lately" + " ", null);
            }
            while (cursor.moveToNext()) {
                String icon = cursor.getString(cursor.getColumnIndex("icon"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String key = cursor.getString(cursor.getColumnIndex("key"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                list.add(new Lately(icon, name, key, url));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 新增最近打开模块记录.
     */
    public void addLately(ModuleFunc moduleFunc, String url) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            // The function key identifies an entry: its old row is deleted before the insert, so
            // reopening a module replaces its row rather than adding a second one.
            String[] selectionArgs = new String[]{moduleFunc.getFunckey()};
            if(!(db instanceof SQLiteDatabase)){
                db.delete("left_lately", "key=?", selectionArgs);
            } else {
                NBSSQLiteInstrumentation.delete(db, "left_lately", "key=?", selectionArgs);
            }
            ContentValues values = new ContentValues();
            values.put("icon", moduleFunc.getFicon());
            values.put("name", moduleFunc.getFtitle());
            values.put("key", moduleFunc.getFunckey());
            values.put("url", url);
            // Stored as the decimal string of System.currentTimeMillis() to fit the VARCHAR
            // column.
            values.put("time", System.currentTimeMillis() + "");
            // 插入一条新的记录
            if(!(db instanceof SQLiteDatabase)){
                // The insert result is not checked, so if it fails the old row is already deleted
                // and no new one is written.
                db.insert("left_lately", null, values);
            } else {
                NBSSQLiteInstrumentation.insert(db, "left_lately", null, values);
            }
        }
    }
}
