/*
 * Checks app-wide rules under Robolectric, each test running on the fresh Application and
 * preferences Robolectric gives it. It covers user info saved to and read back from
 * PreferenceUtils, and request URLs built from the host preference. It also covers ZipUtil
 * extracting GBK-named and streamed archives while refusing an entry that leaves the target
 * folder, and pinyin catalog letters with their sort order. The remaining tests cover AppManager's
 * two ways of leaving the app, BaseFragment's visibility callbacks and posting a notification on a
 * channel. Temporary files come from the TemporaryFolder rule, which removes them after each test.
 */
package com.selvono.xinao.dianfen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.selvono.xinao.dianfen.activity.WelcomeActivity;
import com.selvono.xinao.dianfen.activity.fragment.BaseFragment;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.NotificationUtil;
import com.selvono.xinao.dianfen.utils.PingYinUtil;
import com.selvono.xinao.dianfen.utils.PinyinComparator;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ZipUtil;
import com.selvono.xinao.icrm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings, server addresses, H5 packages, the contact index and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * A per-test folder for the zip files and the extraction target. Its root is the parent of
     * "unzip", which the escape check relies on.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void userInfoRoundTripsThroughThePreferences() {
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        // Nothing has been saved yet in this test's preferences, so no user comes back.
        assertNull(prefs.getUserInfo());
        UserInfo user = new UserInfo();
        user.id = "42";
        user.loginName = "ann";
        user.orgName = "销售一部";
        // Roles and authorised orgs are nested lists parsed with a TypeToken, so the round trip
        // also covers nested objects and non-ASCII text.
        user.setRoles(new Gson().fromJson("[{\"code\":\"SALE_MANAGER\",\"roleName\":\"销售经理\"}]",
                new com.google.gson.reflect.TypeToken<List<UserInfo.Role>>() { }.getType()));
        user.setAuthOrgs(new Gson().fromJson("[{\"name\":\"华北\"}]",
                new com.google.gson.reflect.TypeToken<List<UserInfo.AuthOrg>>() { }.getType()));
        prefs.saveUserInfo(user);

        // Read back through a new getInstance call and compared field by field, including the
        // nested role and org entries.
        UserInfo back = PreferenceUtils.getInstance().getUserInfo();
        assertEquals("42", back.id);
        assertEquals("销售一部", back.orgName);
        assertEquals("SALE_MANAGER", back.getRoles().get(0).getCode());
        assertEquals("销售经理", back.getRoles().get(0).getRoleName());
        assertEquals("华北", back.getAuthOrgs().get(0).getName());
    }

    @Test
    public void requestUrlsFollowTheHostSetting() {
        assertEquals("http://127.0.0.1:8230", AppContext.getInstance().getAppHost());
        assertEquals("http://127.0.0.1:8230/api/login", RequestConfig.LoginActivity_getCookie.url.getValue());

        // After the preference changes, the URLs read afterwards use the new host, port 9999.
        PreferenceUtils.getInstance().putString(PubConstant.HOST_KEY, "127.0.0.1:9999");
        assertEquals("http://127.0.0.1:9999/api/getUserInfo", RequestConfig.LoginActivity_getUserInfo.url.getValue());
        assertEquals("http://127.0.0.1:9999/api/v1/map/pic", RequestConfig.MapMessageActivity_search.picurl.getValue());
        assertEquals("http://127.0.0.1:9999", RequestConfig.getAppHost());
        // the other constants are form fields with fixed or current values
        assertEquals("remember", RequestConfig.LoginActivity_getCookie.remember.toString());
        assertEquals(PubConstant.SOFT_KEY, RequestConfig.LoginActivity_getUserInfo.key.getValue());
        assertEquals("1.0.0", RequestConfig.SettingFragment_checkUodate.ver.getValue());
        assertEquals("GET", RequestConfig.OPENSCREEN.requestType.getValue());
        PreferenceUtils.getInstance().putString(PubConstant.SAVE_NAME_KEY, "ann");
        // account reads the login name saved just before, at the time it is called.
        assertEquals("ann", RequestConfig.ChangePwdActivity_submitUpdatePwd.account.getValue());
    }

    @Test
    public void unzipReadsGbkNamesAndKeepsEntriesInside() throws Exception {
        File zip = tmp.newFile("m.zip");
        // Entry names are written in GBK, so the test expects unzip to decode them back to
        // 客户管理/首页.html.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"))) {
            // A directory entry, marked by its trailing slash, placed ahead of the file inside it.
            out.putNextEntry(new ZipEntry("客户管理/"));
            out.putNextEntry(new ZipEntry("客户管理/首页.html"));
            out.write("<p>客户</p>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dir = tmp.newFolder("unzip");
        assertTrue(ZipUtil.unzip(zip.getPath(), dir.getPath()));
        File page = new File(dir, "客户管理/首页.html");
        assertEquals("<p>客户</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        // from a stream: true once every entry is written, false when the stream breaks off inside one
        File plain = tmp.newFile("s.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(plain))) {
            out.putNextEntry(new ZipEntry("a/index.html"));
            out.write("<p>a</p>".getBytes(StandardCharsets.UTF_8));
        }
        // The stream variant over the whole archive returns true.
        assertTrue(ZipUtil.unzip(new FileInputStream(plain), dir.getPath()));
        // 45 bytes pass the 30-byte local header and the 12-byte name "a/index.html", so the
        // stream ends inside the entry's data and unzip returns false.
        assertFalse(ZipUtil.unzip(new ByteArrayInputStream(Files.readAllBytes(plain.toPath()), 0, 45), dir.getPath()));

        File evil = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil), Charset.forName("GBK"))) {
            // Resolved from dir, "../outside.txt" points at the temporary root.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.closeEntry();
        }
        // The archive is refused and, as checked next, nothing is written one level up.
        assertFalse(ZipUtil.unzip(evil.getPath(), dir.getPath()));
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }

    @Test
    public void pinyinIndexAndSort() {
        assertEquals("Z", PingYinUtil.converterToFirstSpell("张三"));
        // Expected results: ZHANG for 张三, and A for the Latin "anna".
        assertEquals("ZHANG", PingYinUtil.getPingYin("张三"));
        assertEquals("A", PingYinUtil.getPingYin("anna"));
        // An empty name falls into the "#" catalog.
        assertEquals("#", PingYinUtil.converterToFirstSpell(""));

        List<People> people = new ArrayList<>();
        // The list includes an empty name, so the "#" catalog takes part in the sort.
        for (String name : new String[]{"赵六", "李四", "", "王五", "陈二"}) {
            People p = new People();
            p.setUserName(name);
            p.setCatalog(PingYinUtil.converterToFirstSpell(name));
            p.setPinyin(PingYinUtil.getPingYin(name));
            people.add(p);
        }
        Collections.sort(people, new PinyinComparator());
        String[] order = new String[people.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = people.get(i).getCatalog();
        }
        // The sort puts "#" ahead of the letters, and the letters in alphabetical order.
        assertArrayEquals(new String[]{"#", "C", "L", "W", "Z"}, order);
    }

    @Test
    public void appExitClosesEverythingAndEndsOrReturnsToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Plain activities, registered with AppManager by hand.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getAppManager().addActivity(first);
        AppManager.getAppManager().addActivity(second);

        // With false, every registered activity is finished and LoginActivity is opened on a
        // cleared task, while the process stays alive.
        AppManager.getAppManager().AppExit(app, false);
        assertTrue(first.isFinishing() && second.isFinishing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selvono.xinao.dianfen.activity.LoginActivity", login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        Activity third = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getAppManager().addActivity(third);
        // With true, the activities are finished and the process is killed instead of returning to
        // login.
        AppManager.getAppManager().AppExit(app, true);
        assertTrue(third.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // getNextStartedActivity removes the intent it returns, so null here means the second exit
        // started nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A tab page of the home screen's pager, telling what it hears. */
    public static class HeardPage extends BaseFragment {
        /**
         * Records each visibility callback in order; refreshFragment is left empty because the
         * test needs nothing from it.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void refreshFragment() {
        }

        @Override
        protected void onUserVisible() {
            heard.add("visible");
        }

        @Override
        protected void onUserInvisible() {
            heard.add("invisible");
        }
    }

    @Test
    public void aPageSwipedAwayHearsItIsInvisible() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeardPage page = new HeardPage();
        // commitNow adds the page immediately, so the hint changes below reach a fragment that is
        // already added.
        host.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        page.setUserVisibleHint(true);
        page.setUserVisibleHint(false);
        // Only the last entry is checked, because setting the hint to true may record its own
        // entry first.
        assertEquals("invisible", page.heard.get(page.heard.size() - 1));
    }

    @Test
    public void aNotificationIsPostedOnTheAppsChannel() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationUtil.getInstance().setNotiType(app, R.drawable.ic_launcher, "新消息", "您有一条新消息", new Intent(app, WelcomeActivity.class));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first posted notification must name a channel, and that channel must be registered
        // with the manager.
        String channel = shadowOf(manager).getAllNotifications().get(0).getChannelId();
        assertNotNull(channel);
        assertNotNull(manager.getNotificationChannel(channel));
    }
}
