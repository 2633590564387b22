/*
 * Robolectric tests that drive the app's database access classes against the current test's
 * application. The largest test feeds module and function JSON through AccountDao and checks the
 * side effects: download flags and the main page URL in preferences, remarks kept in AppContext,
 * and the sorted workbench and public lists that findWorkModule puts in DataCache. The other tests
 * cover saved accounts, cached contacts, recent functions, file transfer records and push
 * receipts, each asserting how repeated keys and updates behave. Each test closes the process-wide
 * DbOpenHelper before and after it runs.
 */
package com.selvono.xinao.dianfen.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UASel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The app's tables, through its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    /**
     * Reassigned in freshDatabase, since Robolectric supplies each test with its own application.
     */
    private Application app;

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // the helper is a process-wide singleton; drop the one of an earlier test's application
        DbOpenHelper.getInstance(app).closeDB();
    }

    @After
    public void closeDatabase() {
        DbOpenHelper.getInstance(app).closeDB();
    }

    /**
     * Builds a function entry in the single-quoted JSON that org.json accepts; k2 is the action,
     * title is "T"+fid, url is "/u/"+fid and remark is "r"+zver, so for example f3 gets the url
     * "/u/f3" that is later expected as mainPageUrl.
     */
    private static String func(String k2, String fid, String fsid, String zip, String zver, String status, String key) {
        return "{k2:'" + k2 + "',fid:'" + fid + "',fsid:'" + fsid + "',title:'T" + fid + "',zip:'" + zip
                + "',zver:'" + zver + "',ver:'1',status:'" + status + "',key:'" + key + "',url:'/u/" + fid + "',remark:'r" + zver + "'}";
    }

    @SuppressWarnings("unchecked")
    @Test
    public void modulesFollowK1AndBuildTheWorkbenchLists() throws Exception {
        AccountDao dao = new AccountDao(app);
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        dao.addModule(new JSONObject("{mid:'m1',msid:'2',mtitle:'Sales',mversion:'1',funcs:["
                + func("add", "f1", "2", "leads.zip", "1", "E", "leads") + ","
                + func("add", "f2", "1", "common.zip", "1", "PUBLICPACKAGE", "common") + "]}"));
        dao.addModule(new JSONObject("{mid:'m2',msid:'1',mtitle:'Map',mversion:'1',funcs:["
                + func("add", "f3", "1", "map.zip", "1", "E", "main_page") + "]}"));
        // Adding a function marks its zip name with "update" in preferences.
        assertEquals("update", prefs.getString("leads.zip", ""));
        // The function with key main_page has its url stored as mainPageUrl.
        assertEquals("/u/f3", prefs.getString("mainPageUrl", ""));

        // Both flags are cleared so that the checks below show only what updateModule writes.
        prefs.remove("leads.zip");
        prefs.remove("common.zip");
        dao.updateModule(new JSONObject("{mid:'m1',msid:'3',mtitle:'Sales+',mversion:'2',funcs:["
                + func("update", "f1", "2", "leads.zip", "2", "E", "leads") + ","
                + func("update", "f2", "1", "common.zip", "1", "PUBLICPACKAGE", "common") + ","
                + func("add", "f4", "1", "new.zip", "1", "E", "new") + "]}"));
        // only a changed package version asks for a download and keeps the remark
        assertEquals("update", prefs.getString("leads.zip", ""));
        // f2's zver stays at 1, so no flag is written for common.zip.
        assertTrue(!prefs.isContains("common.zip"));
        // The remark of f1's new zver 2 is kept under its fid.
        assertEquals("r2", AppContext.getInstance().getUpdateModuleRemarkMap().get("f1"));

        // k2 'del' removes f2 from m1.
        dao.updateModule(new JSONObject("{mid:'m1',msid:'3',mtitle:'Sales+',funcs:[{k2:'del',fid:'f2'}]}"));
        // Sort values: m1 gets msid 0, ahead of m2's 1, and f1 gets fsid 9, behind f4's 1, which
        // gives the orders asserted below.
        dao.initSort(new JSONArray("[{mid:'m1',msid:'0',funcs:[{fid:'f1',fsid:'9'}]}]"));
        // Sets a new-message count of 3 on the function with key "new", f4, as checked further
        // down.
        dao.updateFunctionMsg("new", 3);
        dao.findWorkModule();

        List<Module> work = (List<Module>) DataCache.getInstance().get("function_key");
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(work.get(0).getmId(), work.get(1).getmId()));
        List<ModuleFunc> sales = work.get(0).getModuleFuncs();
        assertEquals(Arrays.asList("f4", "f1"), Arrays.asList(sales.get(0).getFid(), sales.get(1).getFid()));
        assertEquals("Sales+", work.get(0).getModuleTitle());
        assertEquals("r2", sales.get(1).getRemark());
        assertEquals(3, sales.get(0).getNewmag());
        List<Module> common = (List<Module>) DataCache.getInstance().get("public_function_key");
        // With f2 deleted, the first entry of the public list has no functions.
        assertTrue(common.get(0).getModuleFuncs().isEmpty());

        // The lowercase status "publicpackage" still puts f5 in the public list, in its second
        // entry.
        dao.addModule(new JSONObject("{mid:'m3',msid:'5',mtitle:'Pub',funcs:["
                + func("add", "f5", "1", "pub.zip", "1", "publicpackage", "pub") + "]}"));
        // k1 'del' removes module m2 with its functions.
        dao.deleteModule(new JSONObject("{k1:'del',mid:'m2'}"));
        dao.findWorkModule();
        common = (List<Module>) DataCache.getInstance().get("public_function_key");
        assertEquals("f5", common.get(1).getModuleFuncs().get(0).getFid());
        // One entry per remaining module, m1 and m3; m1's funcs list fid, zver and ver for f1 and
        // f4.
        JSONArray old = dao.findOldData();
        assertEquals(2, old.length());
        assertEquals("[{\"fid\":\"f1\",\"zver\":\"2\",\"ver\":\"1\"},{\"fid\":\"f4\",\"zver\":\"1\",\"ver\":\"1\"}]",
                old.getJSONObject(0).getJSONArray("funcs").toString());
    }

    @Test
    public void savedAccounts() {
        UserDao dao = new UserDao(app);
        dao.insertOrUpdateUA(new UASel("ann", "pw1", true));
        dao.insertOrUpdateUA(new UASel("bob", "", false));
        // A second insert for ann updates her row instead of adding one, so two rows remain and
        // the password is pw2.
        dao.insertOrUpdateUA(new UASel("ann", "pw2", true));
        List<UASel> all = dao.findAllUA();
        assertEquals(2, all.size());
        // The order of findAllUA is not relied on, so ann is picked out by name.
        UASel ann = all.get(0).getLoginName().equals("ann") ? all.get(0) : all.get(1);
        assertEquals("pw2", ann.getLoginPwd());
        assertTrue(ann.isSavePwd());

        dao.updateUs("ann", "pw3");
        dao.clearPwd("bob");
        dao.deleteUs("bob");
        all = dao.findAllUA();
        assertEquals(1, all.size());
        assertEquals("pw3", all.get(0).getLoginPwd());
        // clearPwd empties the password and also turns savePwd off.
        dao.clearPwd("ann");
        assertEquals("", dao.findAllUA().get(0).getLoginPwd());
        assertTrue(!dao.findAllUA().get(0).isSavePwd());
    }

    @Test
    public void contactsCache() {
        ContactDao dao = new ContactDao(app);
        People p = new People("7", "张三", "z@example.com");
        p.setLoginName("zhangsan");
        p.setUserId("u7");
        p.setCatalog("Z");
        p.setPinyin("ZHANG");
        People q = new People("8", "李四", "l@example.com");
        q.setUserId("u8");
        q.setCatalog("L");
        dao.addContacts(Arrays.asList(p, q));

        People edited = new People("7", "张三", "new@example.com");
        edited.setLoginName("zhangsan");
        edited.setUserId("u7");
        edited.setSignature("hi");
        // The edited contact has no catalog or pinyin set, yet the stored ones survive the update.
        dao.updateContact(edited);

        List<People> all = dao.getContacts();
        assertEquals(2, all.size());
        People z = all.get(0);
        // The map key joins the login name and the id: "zhangsan" + "7".
        assertEquals("zhangsan7", z.getMapKey());
        assertEquals("new@example.com", z.getEmail());
        assertEquals("hi", z.getSignature());
        // the update keeps the index fields
        assertEquals("Z", z.getCatalog());
        assertEquals("ZHANG", z.getPinyin());
    }

    @Test
    public void recentFunctionsKeepOneRowPerKey() {
        LeftLatelyDao dao = new LeftLatelyDao(app);
        ModuleFunc leads = new ModuleFunc("f1", "Leads");
        leads.setFunckey("leads");
        leads.setFicon("i.png");
        dao.addLately(leads, "file:///a/index.html");
        // The same funckey "leads" keeps a single row, holding the latest url.
        dao.addLately(leads, "file:///b/index.html");
        ModuleFunc map = new ModuleFunc("f2", "Map");
        map.setFunckey("map");
        dao.addLately(map, "file:///m/index.html");
        List<Lately> all = dao.findAllLately();
        assertEquals(2, all.size());
        Lately first = all.get(0).getKey().equals("leads") ? all.get(0) : all.get(1);
        assertEquals("file:///b/index.html", first.getUrl());
        assertEquals("Leads", first.getName());
    }

    @Test
    public void uploadAndDownloadRecords() {
        IMFileDao dao = new IMFileDao(app);
        dao.addUploadInfo("{\"old\":1}", "s1", "/sd/a.pdf", "100");
        // A second upload for the same path and size replaces the stored info.
        dao.addUploadInfo("{\"sha\":\"s1\"}", "s1", "/sd/a.pdf", "100");
        assertEquals("{\"sha\":\"s1\"}", dao.getUploadInfo("/sd/a.pdf", "100"));
        // a changed size counts as a new file
        assertNull(dao.getUploadInfo("/sd/a.pdf", "101"));

        dao.addDownloadInfo("{}", "s2", "/sd/b.doc", "5");
        dao.addDownloadInfo("{}", "s2", "/sd/c.doc", "5");
        // Two downloads under sha s2: the lookup returns the path saved last.
        assertEquals("/sd/c.doc", dao.getDownloadInfo("s2"));
        assertNull(dao.getDownloadInfo("nope"));
    }

    @Test
    public void pushReceipts() {
        PushReceiptDao dao = new PushReceiptDao(app);
        // An empty store returns an empty string, not null.
        assertEquals("", dao.getMessages());
        assertTrue(dao.addMessage("a"));
        dao.addMessage("b");
        dao.addMessage("c");
        // Messages come back joined with ';' in the order they were added.
        assertEquals("a;b;c", dao.getMessages());
        // removeMsg takes a ';'-joined list and removes each of its entries.
        dao.removeMsg("a;c");
        assertEquals("b", dao.getMessages());
    }
}
