/*
 * Keeps two local SQLite tables in step with module JSON passed in: mdatas holds one row per
 * module (mid) and fdatas one row per function (fid), linked by mid. findOldData reports what is
 * stored. addModule, updateModule and deleteModule apply changes one module at a time, and
 * updateModule routes each function to addFunction, updateFunction or deleteFunction by its k2
 * tag. initSort rewrites only the ordering fields, and findWorkModule reads everything back in
 * that order into two DataCache lists. addFunction always flags a function's zip name as "update"
 * in PreferenceUtils, and updateFunction does so only when zver changes.
 */
package com.selvono.xinao.dianfen.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDao {

    /**
     * Source of the readable and writable databases that each public method opens; the function
     * helpers instead use the database their caller passes in.
     */
    private DbOpenHelper dbOpenHelper;
    private Context mContext;

    public AccountDao(Context context) {
        mContext = context;
        dbOpenHelper = DbOpenHelper.getInstance(mContext);
    }

    /**
     * 返回当前已经存在的模块的所有信息
     *
     * @return
     */

    public JSONArray findOldData() {
        // The result holds one object per mdatas row, shaped {mid, funcs:[{fid, zver, ver}]};
        // mversion is selected but not copied into the object. If the database is closed or a
        // JSONException occurs, the array built so far is returned, and it may be empty.
        JSONArray modulesArray = new JSONArray();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (db.isOpen()) {
            try {
                Cursor moduleCursor = NBSSQLiteInstrumentation.rawQuery(db, "select mid, mversion from mdatas", null);
                if (moduleCursor != null) {
                    while (moduleCursor.moveToNext()) {
                        JSONObject module = new JSONObject();
                        String mId = moduleCursor.getString(moduleCursor.getColumnIndex("mid"));
                        module.put("mid", mId);
                        // Each module triggers its own function query by mid, so n modules cost
                        // n+1 queries; the inner cursor is closed before the next module is read.
                        Cursor funcCursor = NBSSQLiteInstrumentation.rawQuery(db, "select fid, zver, ver from fdatas where mid=?", new String[]{mId});
                        JSONArray funcArray = new JSONArray();
                        if(funcCursor != null) {
                            while (funcCursor.moveToNext()) {
                                JSONObject func = new JSONObject();
                                func.put("fid", funcCursor.getString(funcCursor.getColumnIndex("fid")));
                                func.put("zver", funcCursor.getString(funcCursor.getColumnIndex("zver")));
                                func.put("ver", funcCursor.getString(funcCursor.getColumnIndex("ver")));
                                funcArray.put(func);
                            }
                            funcCursor.close();
                        }
                        module.put("funcs", funcArray);
                        modulesArray.put(module);
                    }
                }
                moduleCursor.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return modulesArray;
    }

    /**
     * 添加模块
     *
     * @param module
     */
    public void addModule(JSONObject module) {
        // The mdatas row is inserted first, then each function under the same mid. Missing string
        // keys become empty strings through optString. No transaction wraps the steps, so if
        // getJSONObject throws, the module and the functions before that index stay inserted and
        // the rest are skipped.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                ContentValues module_vaule = new ContentValues();
                String mId = module.optString("mid");
                module_vaule.put("mid", mId);
                module_vaule.put("msid", module.optString("msid"));
                module_vaule.put("mtitle", module.optString("mtitle"));
                module_vaule.put("mversion", module.optString("mversion"));
                NBSSQLiteInstrumentation.insert(db, "mdatas", null, module_vaule);
                JSONArray funcs = module.optJSONArray("funcs");
                if (funcs != null) {
                    int length = funcs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject func = funcs.getJSONObject(i);
                        addFunction(db, mId, func);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 更新模块
     *
     * @param module
     */

    public void updateModule(JSONObject module) {
        // The mdatas row matching mid is overwritten with all four module fields, then each
        // function is handled by its k2 tag, compared case-insensitively. A tag other than add,
        // update or del leaves that function untouched. An exception stops the loop but keeps the
        // changes already made.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                ContentValues module_values = new ContentValues();
                String mId = module.optString("mid");
                module_values.put("mid", mId);
                module_values.put("msid", module.optString("msid"));
                module_values.put("mtitle", module.optString("mtitle"));
                module_values.put("mversion", module.optString("mversion"));
                NBSSQLiteInstrumentation.update(db, "mdatas", module_values, "mid=?", new String[]{mId});
                JSONArray funcs = module.optJSONArray("funcs");
                if (funcs != null) {
                    int length = funcs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject func = funcs.optJSONObject(i);
                        String fId = func.optString("fid");
                        String tag = func.optString("k2");
                        if ("add".equalsIgnoreCase(tag)) {
                            addFunction(db, mId, func);
                        } else if ("update".equalsIgnoreCase(tag)) {
                            updateFunction(db, fId, mId, func);
                        } else if ("del".equalsIgnoreCase(tag)) {
                            deleteFunction(db, fId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除模块和功能
     * 首先定位到模块，删除模块之后删除下面对应的功能
     *
     * @param module
     */

    public void deleteModule(JSONObject module) {
        // The module row goes first, then every function row carrying its mid. There is no try
        // block, so an exception from either delete reaches the caller.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            String mId = module.optString("mid");
            NBSSQLiteInstrumentation.delete(db, "mdatas", "mid=?", new String[]{mId});
            NBSSQLiteInstrumentation.delete(db, "fdatas", "mid=?", new String[]{mId});
        }
    }



    /**
     * 添加功能
     */

    public void addFunction(SQLiteDatabase db, String mId, JSONObject function) {
        // fid is the only key read with getString; if it is absent, the JSONException is caught
        // and the insert below still runs with only the values put before that point.
        ContentValues fun_values_add = new ContentValues();
        try {
            String zip=function.optString("zip");
            // The zip name is flagged "update" in PreferenceUtils on every insert, before any
            // other field is read, so each newly added function is marked.
            PreferenceUtils.getInstance().putString(zip,"update");
            fun_values_add.put("mid", mId);
            fun_values_add.put("fid", function.getString("fid"));
            fun_values_add.put("fsid", function.optString("fsid"));
            fun_values_add.put("title", function.optString("title"));
            fun_values_add.put("zip", zip);
            fun_values_add.put("size", function.optString("size"));
            fun_values_add.put("zver", function.optString("zver"));//主文件版本
            fun_values_add.put("status", function.optString("status"));
            fun_values_add.put("icon", function.optString("icon"));
            fun_values_add.put("ver", function.optString("ver")); //主页面版本
            fun_values_add.put("url", function.optString("url"));
            fun_values_add.put("key", function.optString("key"));
            // A function whose key is messageCenter, or main_page below, also has its url saved in
            // preferences, but only when the url is non-empty, so an empty url never replaces a
            // saved one.
            if(!TextUtils.isEmpty(function.optString("url"))&&"messageCenter".equals(function.optString("key"))) {
                PreferenceUtils.getInstance().putString("messageCenterUrl", function.optString("url"));
            }
            if(!TextUtils.isEmpty(function.optString("url"))&&"main_page".equals(function.optString("key"))) {
                PreferenceUtils.getInstance().putString("mainPageUrl", function.optString("url"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so a row is written even when reading the JSON failed partway.
        NBSSQLiteInstrumentation.insert(db, "fdatas", null, fun_values_add);
    }

    /**
     * 更新功能
     *
     * @param db
     * @param fId
     * @param function
     */

    public void updateFunction(SQLiteDatabase db, String fId, String mId, JSONObject function) {
        // All columns of the matching fdatas row are rewritten, mid included, so an update can
        // move a function to the module given by mId.
        ContentValues fun_values_update = new ContentValues();
        try {
            String zip = function.optString("zip");
            fun_values_update.put("mid", mId);
            fun_values_update.put("fid", fId);
            fun_values_update.put("fsid", function.optString("fsid"));
            fun_values_update.put("title", function.optString("title"));
            fun_values_update.put("zip", zip);
            fun_values_update.put("size", function.optString("size"));
            fun_values_update.put("zver", function.optString("zver"));//主文件版本
            fun_values_update.put("status", function.optString("status"));
            fun_values_update.put("icon", function.optString("icon"));
            fun_values_update.put("ver", function.optString("ver")); //主页面版本
            fun_values_update.put("url", function.optString("url"));
            fun_values_update.put("key", function.optString("key"));
            String zver = function.optString("zver");
            // The stored zver must be read here, before the update below overwrites it; read
            // afterwards, it would always equal the incoming value. Example: with stored zver 3
            // and incoming 4, the remark is put into the update-remark map under fId and the zip
            // is flagged "update"; with incoming 3, neither happens.
            String zver_cache = getFuncVersion(fId);
            if(!zver_cache.equals(zver)){
                AppContext.getInstance().getUpdateModuleRemarkMap().put(fId,function.optString("remark"));
                PreferenceUtils.getInstance().putString(zip, "update");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The match is on fid alone, so every row with this fid is updated, whichever module it
        // was under.
        NBSSQLiteInstrumentation.update(db, "fdatas", fun_values_update, "fid=?", new String[]{fId});
    }

    /**
     * 删除
     *
     * @param db
     * @param fId
     */
    public void deleteFunction(SQLiteDatabase db, String fId) {
        NBSSQLiteInstrumentation.delete(db, "fdatas", "fid=?", new String[]{fId});
    }


    /**
     * 更新模块排序
     */

    public void initSort(JSONArray modules) {
        // Only msid and fsid change, and findWorkModule orders modules and functions by them;
        // every other column keeps its value. An entry without funcs reorders just its module. An
        // element that is not a JSON object stops the remaining updates, while the earlier ones
        // stay applied.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                int modulesLength = modules.length();
                for (int i = 0; i < modulesLength; i++) {
                    JSONObject module = modules.getJSONObject(i);
                    updateModuleSort(db, module.optString("mid"), module.optString("msid"));
                    JSONArray funcs = module.optJSONArray("funcs");
                    if (funcs != null) {
                        int funcsLength = funcs.length();
                        for (int j = 0; j < funcsLength; j++) {
                            JSONObject function = funcs.getJSONObject(j);
                            updateFunctionSort(db, function.optString("fid"), function.optString("fsid"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新功能角标
     */
    public void updateFunctionMsg(String key, int size) {
        // Sets the badge count newmsg on every fdatas row with this key, across all modules;
        // findWorkModule copies it into each ModuleFunc.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues fun_values = new ContentValues();
            fun_values.put("newmsg", size);
            NBSSQLiteInstrumentation.update(db, "fdatas", fun_values, "key=?", new String[]{key});
        }
    }


    /**
     * 更新模块排序
     *
     * @param db
     * @param mId
     * @param msId
     */

    private void updateModuleSort(SQLiteDatabase db, String mId, String msId) {
        if (db.isOpen()) {
            ContentValues module_vaules = new ContentValues();
            module_vaules.put("msid", msId);
            NBSSQLiteInstrumentation.update(db, "mdatas", module_vaules, "mid=?", new String[]{mId});
        }
    }

    /**
     * 更新功能排序
     *
     * @param db
     * @param fId
     * @param fsId
     */

    private void updateFunctionSort(SQLiteDatabase db, String fId, String fsId) {
        if (db.isOpen()) {
            ContentValues fun_values = new ContentValues();
            fun_values.put("fsid", fsId);
            NBSSQLiteInstrumentation.update(db, "fdatas", fun_values, "fid=?", new String[]{fId});
        }
    }

    /**
     * 查找所有的模块和功能,构造可用模块列表
     * 定位到所有模块信息，循环之后再构造每个模块下的功能维
     */

    public void findWorkModule() {
        // Each mdatas row yields two Module objects with the same id, title and msid. The one in
        // modules gets the functions whose status is not PUBLICPACKAGE, and the one in
        // publicModules gets the PUBLICPACKAGE ones, so a module appears in both lists even when
        // one side is empty. The lists are stored in DataCache under function_key and
        // public_function_key rather than returned; if the database is not open, the cache is left
        // unchanged.
        List<com.selvono.xinao.dianfen.entity.Module> modules = new ArrayList<>();
        List<com.selvono.xinao.dianfen.entity.Module> publicModules = new ArrayList<>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if (db.isOpen()) {
            try {
                Cursor moduleCursor = NBSSQLiteInstrumentation.rawQuery(db, "select mid, mtitle, msid from mdatas order by msid asc", null);
                while (moduleCursor.moveToNext()) {
                    com.selvono.xinao.dianfen.entity.Module module = new com.selvono.xinao.dianfen.entity.Module();
                    com.selvono.xinao.dianfen.entity.Module publicModule = new com.selvono.xinao.dianfen.entity.Module();
                    String mId = moduleCursor.getString(moduleCursor.getColumnIndex("mid"));
                    String mTitle = moduleCursor.getString(moduleCursor.getColumnIndex("mtitle"));
                    String msId = moduleCursor.getString(moduleCursor.getColumnIndex("msid"));

                    module.setmId(mId);
                    module.setModuleTitle(mTitle);
                    module.setmSid(msId);

                    publicModule.setmId(mId);
                    publicModule.setModuleTitle(mTitle);
                    publicModule.setmSid(msId);

                    List<ModuleFunc> funcs = new ArrayList<>();
                    List<ModuleFunc> publicFuncs = new ArrayList<>();
                    // A failure while loading one module's functions skips adding that module to
                    // both lists, but later modules still load.
                    try {
                        // Functions come back ordered by fsid, so each list keeps the order that
                        // initSort last wrote.
                        Cursor functionCursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from fdatas where mid=? " + " order by fsid asc", new String[]{mId});
                        while (functionCursor.moveToNext()) {
                            ModuleFunc func = new ModuleFunc();
                            func.setFid(functionCursor.getString(functionCursor.getColumnIndex("fid")));
                            func.setZip(functionCursor.getString(functionCursor.getColumnIndex("zip")));
                            func.setFtitle(functionCursor.getString(functionCursor.getColumnIndex("title")));
                            func.setZipver(functionCursor.getString(functionCursor.getColumnIndex("zver")));
                            func.setFicon(functionCursor.getString(functionCursor.getColumnIndex("icon")));
                            func.setInterfaceUrl(functionCursor.getString(functionCursor.getColumnIndex("url")));
                            func.setFversion(functionCursor.getString(functionCursor.getColumnIndex("ver")));
                            func.setFunckey(functionCursor.getString(functionCursor.getColumnIndex("key")));
                            func.setNewmag(functionCursor.getInt(functionCursor.getColumnIndex("newmsg")));
                            String fStatus = functionCursor.getString(functionCursor.getColumnIndex("status"));
                            func.setFstatus(fStatus);
                            func.setFsid(functionCursor.getString(functionCursor.getColumnIndex("fsid")));
                            //根据是否存在更换说明，把提示信息放入功能菜单
                            func.setRemark(AppContext.getInstance().getUpdateModuleRemarkMap().get(functionCursor.getString(functionCursor.getColumnIndex("fid"))));
                            // Status is compared ignoring case. Duplicates are dropped according
                            // to ModuleFunc's equals, which decides what contains treats as the
                            // same function.
                            if (fStatus.equalsIgnoreCase("PUBLICPACKAGE")) {//公共包功能
                                if (!publicFuncs.contains(func))
                                    publicFuncs.add(func);
                            } else {//工作台功能
                                if (!funcs.contains(func)) {
                                    funcs.add(func);
                                }
                            }
                        }
                        module.setModuleFuncs(funcs);
                        modules.add(module);//工作包列表

                        publicModule.setModuleFuncs(publicFuncs);
                        publicModules.add(publicModule);
                        functionCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                moduleCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DataCache.getInstance().put("function_key", modules);
            DataCache.getInstance().put("public_function_key", publicModules);
        }
    }

    /**
     * 根据方法id获取版本
     */

    public String getFuncVersion(String fId) {
        // Returns the zver of the first row matching fId, or an empty string when none matches.
        String version = "";
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, "select zver from fdatas where fid=?", new String[]{fId});
        if(cursor.moveToNext()) {
            version = cursor.getString(cursor.getColumnIndex("zver"));
        }
        cursor.close();
        return version;
    }

    /**
     * 清除登录信息及模块、功能数据
     */

    public void clearDB() {
        // Deletes all rows from login_account and both module tables but keeps the tables;
        // preference flags and DataCache entries are left as they are.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        if (db.isOpen()) {
            NBSSQLiteInstrumentation.delete(db, "login_account", null, null);
            NBSSQLiteInstrumentation.delete(db, "mdatas", null, null);
            NBSSQLiteInstrumentation.delete(db, "fdatas", null, null);
        }
    }

}
