/*
 * Provides the app's single SQLite helper, which sets up eight tables in one database file and
 * hands out connections to the DAO classes in this package. getInstance builds the helper on first
 * use with the application context and keeps it in a static field. closeDB and removeDB set that
 * field back to null, so the next getInstance builds a new helper. A new file goes through
 * onCreate, which calls onUpgrade with old version 0 so that createTable runs. Every statement is
 * CREATE TABLE IF NOT EXISTS, so running it on a database that already has the tables leaves them
 * and their rows alone.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvono.xinao.dianfen.AppContext;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

/**
 * 数据库连接
 */

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper as the schema version; a file stored at a lower version reaches
     * onUpgrade with that stored number as oldVersion.
     */
    private static final int DATABASE_VERSION = 1;// 最新版本，如有新增表内容，版本号记得加1
    /**
     * Shared by every DAO in this package; closeDB and removeDB reset it to null so the next
     * getInstance call constructs a fresh helper.
     */
    private static DbOpenHelper instance;

    public static DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, since this helper lives on
            // in a static field.
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DbOpenHelper(Context context) {
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    private static String getUserDatabaseName() {
        // Runs from the constructor, so AppContext.getInstance() must already return a context
        // when getInstance is first called.
        String name = AppContext.getInstance().getPackageName();
        String regex = ".";
        name = name.replaceAll(regex, "_");
        name += ".db";
        return name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file is treated as an upgrade from version 0: with DATABASE_VERSION 1 this becomes
        // onUpgrade(db, 0, 1), which takes the oldVersion == 0 branch and builds all eight tables.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion 0 does any work; a file opened from any other older version passes
        // through here with its tables unchanged.
        if (oldVersion == 0) {
            createTable(db);
        }
    }

    //创建表
    private static final String CREATE_LOGIN_ACCOUNT="CREATE TABLE IF NOT EXISTS [login_account] (a_id INTEGER PRIMARY KEY autoincrement, name VARCHAR, pwd VARCHAR, isSavePwd VARCHAR);";
    private static final String CREATE_M_DATA="CREATE TABLE IF NOT EXISTS [mdatas] (a_id INTEGER PRIMARY KEY autoincrement, mid VARCHAR, msid INTEGER, mtitle VARCHAR, mversion VARCHAR, k1 VARCHAR);";
    private static final String CREATE_F_DATA="CREATE TABLE IF NOT EXISTS [fdatas] (a_id INTEGER PRIMARY KEY autoincrement, fid VARCHAR, fsid INTEGER, title VARCHAR, k2 VARCHAR, zip VARCHAR, size VARCHAR, zver VARCHAR, status VARCHAR, icon VARCHAR, ver VARCHAR, url VARCHAR, key VARCHAR, mid VARCHAR, newmsg INTEGER);";
    private static final String CREATE_LEFT_LATELY="CREATE TABLE IF NOT EXISTS [left_lately] (a_id INTEGER PRIMARY KEY autoincrement, icon VARCHAR, name VARCHAR, key VARCHAR, url VARCHAR, time VARCHAR);";
    /**
     * Used by IMFileDao; fileSize is stored as text, so lookups must pass the size in the same
     * string form it was saved in.
     */
    private static final String CREATE_FILE_INFO="CREATE TABLE IF NOT EXISTS [file_info] (a_id INTEGER PRIMARY KEY autoincrement, json VARCHAR, sha VARCHAR, filePath VARCHAR, fileSize VARCHAR);";
    private static final String CREATE_FILE_TRANSFER = "CREATE TABLE IF NOT EXISTS [im_file_transfer] ([row_id] INTEGER NOT NULL PRIMARY KEY, [type] INTEGER, [path] NVARCHAR, [tmp_name] NVARCHAR, [pos] INTEGER, [size] INTEGER, [sha] NVARCHAR);";
    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS [contacts_info] (a_id INTEGER PRIMARY KEY autoincrement, id VARCHAR, loginName VARCHAR, userName VARCHAR, email VARCHAR, imageAddress VARCHAR, address VARCHAR, sex VARCHAR, phone VARCHAR, telephone VARCHAR, signature VARCHAR, orgName VARCHAR, post VARCHAR, userId VARCHAR, parentOrgName VAECHAR, userSystem VARCHAR, userType VARCHAR, catalog VARCHAR, pinyin VARCHAR);";
    /**
     * Holds push message IDs for PushReceiptDao; msgId has no unique constraint, so the same ID
     * can be stored more than once.
     */
    private static final String CREATE_RECEIPT_INFO = "CREATE TABLE IF NOT EXISTS [receipt_info] (a_id INTEGER PRIMARY KEY autoincrement, msgId VARCHAR);";

    /**
     * The eight statements are all IF NOT EXISTS, so calling this on a database that already has
     * some of the tables keeps those tables and their rows; for a non-null db each goes through
     * NBSSQLiteInstrumentation.execSQL.
     */
    private void createTable(SQLiteDatabase db) {
        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_LOGIN_ACCOUNT);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_LOGIN_ACCOUNT);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_M_DATA);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_M_DATA);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_F_DATA);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_F_DATA);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_LEFT_LATELY);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_LEFT_LATELY);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_FILE_INFO);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_FILE_INFO);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_FILE_TRANSFER);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_FILE_TRANSFER);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_CONTACTS);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_CONTACTS);
        }

        if(!(db instanceof SQLiteDatabase)){
            db.execSQL(CREATE_RECEIPT_INFO);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, CREATE_RECEIPT_INFO);
        }

    }

    /**
     * Works on the static singleton whichever object it is called on; getWritableDatabase opens
     * the file first if needed, and instance is cleared even when opening or closing throws.
     */
    public void closeDB() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }

    /**
     * Drops the same eight tables that createTable makes, then makes them anew, empty. A failure
     * partway is only printed, so later tables can survive it.
     */
    public void removeDB(){
        // Does nothing when no helper has been built since the last closeDB or removeDB.
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [login_account];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [login_account];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [mdatas];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [mdatas];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [fdatas];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [fdatas];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [left_lately];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [left_lately];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [file_info];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [file_info];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [im_file_transfer];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [im_file_transfer];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [contacts_info];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [contacts_info];");
                }
                if(!(db instanceof SQLiteDatabase)){
                    db.execSQL("DROP TABLE IF EXISTS [receipt_info];");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS [receipt_info];");
                }
                // Rebuilds on the same connection, so the empty schema is in place before instance
                // is cleared below.
                createTable(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }

}
