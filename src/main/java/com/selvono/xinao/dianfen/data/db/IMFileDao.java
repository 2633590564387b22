/*
 * Keeps per-file transfer records in the file_info table, each row holding a JSON string, a sha, a
 * local path and a size. Upload lookups match on path and size and return the stored JSON, while
 * download lookups match on sha and return the stored path. Each add method first deletes rows
 * sharing its key, the path for uploads and the sha for downloads, and then inserts one row. All
 * four methods take their connection from the shared DbOpenHelper.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

/**
 * 文件上传记录获取及新增.
 */
public class IMFileDao {

    /**
     * Taken once at construction; if closeDB or removeDB later clears the singleton, this object
     * keeps the helper it was given.
     */
    private DbOpenHelper dbOpenHelper;

    public IMFileDao(Context context) {
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }


    /**
     * 检查文件上传状态.
     */
    public String getUploadInfo(String filePath, String fileSize){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(db.isOpen()){
            // Path and size must both match as text, so a file saved with size 1024 and asked for
            // with size 2048 at the same path is not found and null comes back.
            String[] selectionArgs = new String[]{filePath, fileSize};
            Cursor cursor;
            if(!(db instanceof SQLiteDatabase)){
                cursor = db.rawQuery("select * from " + "file_info" + " where filePath=? and fileSize=?", selectionArgs);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from " + "file_info" + " where filePath=? and fileSize=?", selectionArgs);
            }
            try {
                // Only the first matching row is read; null is also returned when nothing matches
                // or the database is not open.
                if(cursor != null && cursor.moveToNext()){
                    return cursor.getString(cursor.getColumnIndex("json"));
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 新增文件上传记录.
     */
    public long addUploadInfo(String json, String sha, String filePath, String fileSize) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            String[] selectionArgs = new String[]{filePath};
            if(!(db instanceof SQLiteDatabase)){
                // Every row with this path goes first, including rows written by addDownloadInfo,
                // so after a successful insert the path has exactly one row.
                db.delete("file_info", "filePath=?", selectionArgs);
            } else {
                NBSSQLiteInstrumentation.delete(db, "file_info", "filePath=?", selectionArgs);
            }
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", sha);
            values.put("filePath", filePath);
            values.put("fileSize", fileSize);
            // 插入一条新的记录.
            if(!(db instanceof SQLiteDatabase)){
                // Returns the new row ID, or -1 if the insert fails, the same value returned when
                // the database is not open.
                return db.insert("file_info", null, values);
            } else {
                return NBSSQLiteInstrumentation.insert(db, "file_info", null, values);
            }
        }
        return -1;
    }

    /**
     * 检查文件下载状态.
     */
    public String getDownloadInfo(String sha){
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(db.isOpen()){
            String[] selectionArgs = new String[]{sha};
            Cursor cursor;
            if(!(db instanceof SQLiteDatabase)){
                // Only filePath is selected, and the first row with this sha is used.
                cursor = db.rawQuery("select filePath from " + "file_info" + " where sha=?", selectionArgs);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery(db, "select filePath from " + "file_info" + " where sha=?", selectionArgs);
            }
            try {
                if(cursor != null && cursor.moveToNext()){
                    return cursor.getString(cursor.getColumnIndex("filePath"));
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 新增文件下载记录.
     */
    public long addDownloadInfo(String json, String sha, String filePath, String fileSize) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            String[] selectionArgs = new String[]{sha};
            if(!(db instanceof SQLiteDatabase)){
                // Rows are replaced by sha, not by path, so an upload row with the same sha is
                // removed too, while rows for the same path with another sha stay.
                db.delete("file_info", "sha=?", selectionArgs);
            } else {
                NBSSQLiteInstrumentation.delete(db, "file_info", "sha=?", selectionArgs);
            }
            ContentValues values = new ContentValues();
            values.put("json", json);
            values.put("sha", sha);
            values.put("filePath", filePath);
            values.put("fileSize", fileSize);
            // 插入一条新的记录.
            if(!(db instanceof SQLiteDatabase)){
                return db.insert("file_info", null, values);
            } else {
                return NBSSQLiteInstrumentation.insert(db, "file_info", null, values);
            }
        }
        return -1;
    }
}
