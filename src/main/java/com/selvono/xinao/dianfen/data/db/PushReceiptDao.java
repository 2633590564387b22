/*
 * Queues push message IDs in the receipt_info table and hands them out as one semicolon-joined
 * string. addMessage inserts one ID per call and reports whether the insert produced a row.
 * getMessages joins every stored ID with ';', and removeMsg splits such a string on ';' and
 * deletes each ID. Passing a string from getMessages back to removeMsg clears those same rows.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

public class PushReceiptDao {

    private static final String TABLE_NAME = "receipt_info";

    private DbOpenHelper dbOpenHelper;
    private Context mContext;

    public PushReceiptDao(Context mContext) {
        this.mContext = mContext;
        dbOpenHelper = DbOpenHelper.getInstance(mContext);
    }

    /**
     * 插入消息记录
     * @param pushMsg 推送消息ID.
     */
    public boolean addMessage(String pushMsg) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {

            // Existing rows are not checked, so adding the same ID twice stores two rows; false
            // comes back when the database is not open or the insert returns -1.
            ContentValues values = new ContentValues();
            //保存消息
            values.put("msgId", pushMsg);

            // 插入一条新的记录
            if(!(db instanceof SQLiteDatabase)){
                long result = db.insert(TABLE_NAME, null, values);
                if (result != -1) {
                    return true;
                }
            } else {
                long result = NBSSQLiteInstrumentation.insert(db, TABLE_NAME, null, values);
                if (result != -1) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 查询表中消息记录
     */
    public String getMessages(){
        // Each ID is followed by ';' and the last one is cut off below: rows a1 and b2 give
        // a1;b2;, returned as a1;b2, and an empty table gives an empty string.
        String receiptMsg = "";
        String msgId;
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(db.isOpen()){
            Cursor cursor;
            if(!(db instanceof SQLiteDatabase)){
                cursor = db.rawQuery("select msgId from " + TABLE_NAME, null);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery(db, "select msgId from " + TABLE_NAME, null);
            }
            if(cursor != null){
                while (cursor.moveToNext()){
                    msgId = cursor.getString(cursor.getColumnIndex("msgId"));
                    // A null msgId is appended as the text null by string concatenation.
                    receiptMsg += msgId;
                    receiptMsg += ";";
                }
                cursor.close();
            }
        }
        if(!TextUtils.isEmpty(receiptMsg)){
            receiptMsg = receiptMsg.substring(0,receiptMsg.length()-1);
        }
        return receiptMsg;
    }

    /**
     * 删除指定的消息记录（以分号分隔）
     */
    public void removeMsg(String messages){
        if(!TextUtils.isEmpty(messages)){
            // Splitting on ';' reverses getMessages, so an ID that itself contains ';' is broken
            // into pieces and not matched.
            String[] msgIds = messages.split(";");
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            if(db.isOpen()){
                for(String id : msgIds){
                    String[] selectionArgs = new String[]{id};
                    if(!(db instanceof SQLiteDatabase)){
                        // Deleting by msgId removes every row holding that ID, duplicates
                        // included.
                        db.delete(TABLE_NAME, "msgId=?", selectionArgs);
                    } else {
                        NBSSQLiteInstrumentation.delete(db, TABLE_NAME, "msgId=?", selectionArgs);
                    }
                }
            }
        }
    }
}
