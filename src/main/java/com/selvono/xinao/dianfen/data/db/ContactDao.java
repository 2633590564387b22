/*
 * Maps the contacts_info table to and from People objects one column at a time. getContacts loads
 * every row, addContacts appends a batch inside one transaction, and updateContact rewrites the
 * rows that share a userId. Each method opens its database through the DbOpenHelper instance
 * obtained in the constructor, so callers need only a Context.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.xinao.dianfen.entity.People;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class ContactDao {

    private DbOpenHelper dbOpenHelper;

    public ContactDao(Context context) {
        dbOpenHelper = DbOpenHelper.getInstance(context);
    }

    public List<People> getContacts() {
        // Returns null when the database is not open or the query gives no cursor, and an empty
        // list when the table has no rows, so callers must handle both.
        List<People> peoples = null;
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from contacts_info", null);
            if (cursor != null) {
                peoples = new ArrayList<People>();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String loginName = cursor.getString(cursor.getColumnIndex("loginName"));
                    String userName = cursor.getString(cursor.getColumnIndex("userName"));
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    String imageAddress = cursor.getString(cursor.getColumnIndex("imageAddress"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String sex = cursor.getString(cursor.getColumnIndex("sex"));
                    String phone = cursor.getString(cursor.getColumnIndex("phone"));
                    String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                    String signature = cursor.getString(cursor.getColumnIndex("signature"));
                    String orgName = cursor.getString(cursor.getColumnIndex("orgName"));
                    String post = cursor.getString(cursor.getColumnIndex("post"));
                    String userId = cursor.getString(cursor.getColumnIndex("userId"));
                    String parentOrgName = cursor.getString(cursor.getColumnIndex("parentOrgName"));
                    String userSystem = cursor.getString(cursor.getColumnIndex("userSystem"));
                    String userType = cursor.getString(cursor.getColumnIndex("userType"));
                    String catalog = cursor.getString(cursor.getColumnIndex("catalog"));
                    String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
                    People people = new People();
                    // mapKey is loginName followed directly by id with no separator; for example,
                    // loginName "ab" and id "12" give "ab12".
                    people.setMapKey(loginName + id);
                    people.setId(id);
                    people.setLoginName(loginName);
                    people.setUserName(userName);
                    people.setEmail(email);
                    people.setImageAddress(imageAddress);
                    people.setAddress(address);
                    people.setSex(sex);
                    people.setPhone(phone);
                    people.setTelephone(telephone);
                    people.setSignature(signature);
                    people.setOrgName(orgName);
                    people.setPost(post);
                    people.setUserId(userId);
                    people.setParentOrgName(parentOrgName);
                    people.setUserSystem(userSystem);
                    people.setUserType(userType);
                    people.setCatalog(catalog);
                    people.setPinyin(pinyin);
                    peoples.add(people);
                }
                cursor.close();
            }
        }
        return peoples;
    }

    /**
     * 更新单个联系人
     *
     * @param people
     */

    public void updateContact(People people) {
        // Rows are matched on userId, not id, so every row sharing that userId receives the same
        // values. catalog and pinyin are not put, so those columns keep their stored text. A
        // contact that is not yet stored is not inserted.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues vaules = new ContentValues();
            vaules.put("id", people.getId());
            vaules.put("loginName", people.getLoginName());
            vaules.put("userName", people.getUserName());
            vaules.put("email", people.getEmail());
            vaules.put("imageAddress", people.getImageAddress());
            vaules.put("address", people.getAddress());
            vaules.put("sex", people.getSex());
            vaules.put("phone", people.getPhone());
            vaules.put("telephone", people.getTelephone());
            vaules.put("signature", people.getSignature());
            vaules.put("orgName", people.getOrgName());
            vaules.put("post", people.getPost());
            vaules.put("userId", people.getUserId());
            vaules.put("parentOrgName", people.getParentOrgName());
            vaules.put("userSystem", people.getUserSystem());
            vaules.put("userType", people.getUserType());
            NBSSQLiteInstrumentation.update(db, "contacts_info", vaules, "userId=?", new String[]{people.getUserId()});
        }
    }

    /**
     * 批量插入联系人
     *
     * @param peoples
     */
    public void addContacts(List<People> peoples) {
        // All rows go in under one transaction, so a large batch is written in a single commit.
        // Rows are appended with no check for contacts already stored. A null list throws inside
        // the transaction, which is then ended without a commit.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.beginTransaction();
            try {
                for (People people : peoples) {
                    ContentValues vaules = new ContentValues();
                    vaules.put("id", people.getId());
                    vaules.put("loginName", people.getLoginName());
                    vaules.put("userName", people.getUserName());
                    vaules.put("email", people.getEmail());
                    vaules.put("imageAddress", people.getImageAddress());
                    vaules.put("address", people.getAddress());
                    vaules.put("sex", people.getSex());
                    vaules.put("phone", people.getPhone());
                    vaules.put("telephone", people.getTelephone());
                    vaules.put("signature", people.getSignature());
                    vaules.put("orgName", people.getOrgName());
                    vaules.put("post", people.getPost());
                    vaules.put("userId", people.getUserId());
                    vaules.put("parentOrgName", people.getParentOrgName());
                    vaules.put("userSystem", people.getUserSystem());
                    vaules.put("userType", people.getUserType());
                    vaules.put("catalog", people.getCatalog());
                    vaules.put("pinyin", people.getPinyin());
                    // The returned row id is ignored, so a row the database rejects without
                    // throwing does not stop the batch.
                    NBSSQLiteInstrumentation.insert(db, "contacts_info", null, vaules);
                }
                // Reached only when every insert has returned without throwing; otherwise
                // endTransaction in the finally block discards the whole batch.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

}
