/*
 * Robolectric tests that the manifest's launcher leads from the splash to the login screen and
 * that screens needing no server open with their views and texts in place. Before each test the
 * host preference is set to a local port taken from a ServerSocket that is closed right away, so
 * requests the screens make find nothing listening there. Small helpers build an activity and run
 * its pending main-thread work, assert that each given view id is found, and read a TextView's
 * text.
 */
package com.selvono.xinao.dianfen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

/** The app starts from the manifest's launcher, and the screens that need no server open with their views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void noBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks the system for a free port; try-with-resources closes the socket before any
        // test runs, so the stored host points at a port with no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            PreferenceUtils.getInstance().putString(PubConstant.HOST_KEY, "127.0.0.1:" + socket.getLocalPort());
        }
    }

    @Test
    public void launcherEndsOnLoginAfterCountdown() throws Exception {
        // The launcher intent resolves to WelcomeActivity, the activity the manifest marks as the
        // entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The countdown starts at three seconds.
        assertEquals("跳过 3", text(splash, R.id.start_skip_count_down));

        Intent next = null;
        // At most six rounds, each sleeping 100 ms of real time and then moving the paused main
        // looper on by one second; the loop ends as soon as an activity start is recorded, and six
        // seconds cover the three-second countdown with room to spare.
        for (int second = 0; second < 6 && next == null; second++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // If no start was recorded within the six rounds, next stays null and this line fails the
        // test.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The login screen built from the splash's own intent must contain each of its input and
        // action views.
        views(login, R.id.login_parent, R.id.img_yzm, R.id.ll_yanzhengma, R.id.et_yzm, R.id.tv_policy, R.id.login_username_et,
                R.id.login_pwd_et, R.id.is_save_pwd, R.id.ivPwdStatus, R.id.login_username_select, R.id.login_bt);
    }

    @Test
    public void changePassword() {
        Activity activity = open(ChangePwdActivity.class);
        views(activity, R.id.change_pwd_et_old, R.id.change_pwd_et_new, R.id.change_pwd_et_new_confirm,
                R.id.actionbar_title_exit, R.id.change_pwd_btn_submit);
        // The change-password screen takes its title from the update_pwd_txt string.
        assertEquals(app.getString(R.string.update_pwd_txt), text(activity, R.id.title_text_tv));
    }

    @Test
    public void feedback() {
        views(open(FeedBackActivity.class), R.id.tv_submit, R.id.tv_title, R.id.tv_num, R.id.feedBack_et, R.id.iv_back);
    }

    @Test
    public void about() {
        Activity activity = open(SoftInfoActivity.class);
        views(activity, R.id.tv_title, R.id.iv_back, R.id.iv_version, R.id.rl_version_update, R.id.rl_qrcode, R.id.rl_privacy_agreement);
        // The about screen shows "Version " followed by the value Util.getSoftVersion returns.
        assertEquals("Version " + Util.getSoftVersion(), text(activity, R.id.soft_version));
    }

    @Test
    public void qrCode() {
        Activity activity = open(QrCodeActivity.class);
        views(activity, R.id.back_bt);
        // The code's picture is set on the ImageView when the screen opens.
        assertNotNull(((ImageView) activity.findViewById(R.id.qcode_img)).getDrawable());
    }

    @Test
    public void serviceAndSupport() {
        views(open(ServiceAndSupportActivity.class), R.id.hotline_num, R.id.mail_address, R.id.back_bt);
    }

    @Test
    public void mapFilter() {
        views(open(ConditionActivity.class), R.id.back_bt, R.id.tv_data, R.id.tv_cust, R.id.tv_trade, R.id.tv_project, R.id.tv_energy,
                R.id.llayout_data, R.id.llayout_cust, R.id.llayout_trade, R.id.llayout_project, R.id.llayout_energy, R.id.llayout_del,
                R.id.llayout_search, R.id.edt_name);
    }

    @Test
    public void peoplePicker() {
        // The people picker reads the current user from DataCache under "user_info_object", so a
        // user with an id is cached before the screen is built.
        UserInfo user = new UserInfo();
        user.id = "42";
        DataCache.getInstance().put("user_info_object", user);
        Activity activity = open(AddPeopleFragActivity.class);
        views(activity, R.id.add_people_h_scrollview, R.id.add_people_gridview, R.id.actionbar_title_exit, R.id.add_people_confirm,
                R.id.add_people_container, R.id.filter_edit, R.id.communicate_sideBar, R.id.communicate_tv_search);
        assertEquals(app.getString(R.string.main_contacts), text(activity, R.id.title_text_tv));
        // the contact list's fixed first row: the company's departments
        assertTrue(((ListView) activity.findViewById(R.id.communicate_listview)).getCount() >= 1);
    }

    /**
     * setup runs the create, start and resume steps; idling the main looper then runs work the
     * screen posted during them.
     */
    private static Activity open(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void views(Activity activity, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a missing view is reported by its
            // id name.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
    }

    /**
     * Throws a ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
