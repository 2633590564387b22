/*
 * Robolectric tests of signing in, from the launcher through the splash and the login screen to
 * the home TabActivity, covering policy consent, password errors and captcha, saved accounts,
 * silent sign-in, a ticket link, device and account states, forced logouts and password changes.
 * Most tests start the backend first, often editing its data through a lambda, and keep it in the
 * field so the @After hook stops it. Preferences set before a screen is built (policyVersion,
 * save_name, is_login_key, devicesID) pick the branch the splash and login take, and later
 * assertions read the same preferences, databases, dialogs and toasts back. Private helpers fill
 * the change-password form, open the saved-accounts popup and build one-property JSON objects.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.data.db.UserDao;
import com.selvono.xinao.dianfen.entity.UASel;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendServer;

/** Signing in, from the app's start, against the backend stand-in: each test taps the real views of the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's preference singleton; tests write the values that select a branch and read back
     * what the screens stored.
     */
    private final PreferenceUtils prefs = PreferenceUtils.getInstance();
    /**
     * Null unless the test started a backend; teardown skips the stop when it is null.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashShowsTheFetchedPictureNextTimeCountsDownAndSkips() throws Exception {
        server = Backend.start(null);
        // "2" is the value the consent dialog stores once the user agrees, so this start shows no
        // consent.
        prefs.putString("policyVersion", "2");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals("跳过 3", text(splash, R.id.start_skip_count_down));
        // One second later the skip label has counted down from 3 to 2.
        Backend.settle(Duration.ofMillis(1000));
        assertEquals("跳过 2", text(splash, R.id.start_skip_count_down));
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash stores the picture's address, built from the server's host and port, for the
        // next start.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/uf/splash/splash.png", prefs.getString("startIcon", ""));
        // The picture's signature is saved later, by asynchronous work, so the test polls for it.
        Backend.await("the picture's signature", () -> !prefs.getString("startIconSignature", "").isEmpty());

        // the next start shows the server's picture (blue with a white disc) and the skip goes on at once
        splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ImageView picture = splash.findViewById(R.id.iv_splash);
        // The stored picture loads asynchronously, so the test waits for a bitmap drawable before
        // reading pixels.
        Backend.await("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // A pixel near the corner must have the server picture's colour, which shows it is the
        // fetched picture on screen.
        assertEquals(0xFF1E6FD9, shown.getPixel(2, 2));
        // Skipping starts the login at once, so the started activity is read directly without
        // waiting.
        splash.findViewById(R.id.start_skip_count_down).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedPolicyAsksConsentAgreeStoresItRejectEndsTheApp() throws Exception {
        server = Backend.start(null);
        // An older stored policy version makes the splash pass isShowPolicy to the login screen,
        // which then asks for consent.
        prefs.putString("policyVersion", "1");
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent toLogin = next(splash);
        assertTrue(toLogin.getBooleanExtra("isShowPolicy", false));

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.tv_agree).performClick();
        assertFalse(consent.isShowing());
        // Agreeing stores the current version "2" and the consent flag and goes on to request a
        // permission.
        assertEquals("2", prefs.getString("policyVersion", ""));
        assertTrue(prefs.getBoolean("isAgreePolicy", false));
        assertNotNull(shadowOf(login).getLastRequestedPermission());

        // The same intent, still carrying isShowPolicy, opens a second login screen, whose dialog
        // is rejected this time.
        login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reject).performClick();
        assertFalse(prefs.getBoolean("isAgreePolicy", true));
        assertTrue(login.isFinishing());
        // Rejecting clears the consent flag, finishes the login and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void passwordLoginChecksThenCaptchaThenSavesTheUserAndOpensHome() throws Exception {
        server = Backend.start(null);
        // a system that refuses the phone-state permission's reads of the device id and number
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Activity login = loginScreen();
        // An empty user name is refused on the device with an alert, before any request.
        type(login, R.id.login_username_et, "");
        tap(login, R.id.login_bt);
        assertEquals(app.getString(R.string.txt_username_not_null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(login, R.id.login_username_et, "zhangwei");
        // Three wrong passwords, each answered by the server's error toast; after the third the
        // captcha row is shown.
        for (int i = 1; i <= 3; i++) {
            type(login, R.id.login_pwd_et, "wrong" + i);
            tap(login, R.id.login_bt);
            Backend.await("the answer to wrong password " + i, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
            // Clearing the toasts keeps the next round's wait from matching the toast this round
            // already saw.
            ShadowToast.reset();
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_yanzhengma).getVisibility());
        ImageView captcha = login.findViewById(R.id.img_yzm);
        // back on the screen, the captcha stays with a new picture
        Drawable shown = captcha.getDrawable();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_yanzhengma).getVisibility());
        Backend.await("the captcha on return", () -> captcha.getDrawable() != shown);
        Drawable first = captcha.getDrawable();
        // The captcha bitmap is 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) first).getBitmap().getWidth());
        // Tapping the picture asks for another captcha, which replaces the drawable again.
        captcha.performClick();
        Backend.await("a new captcha", () -> captcha.getDrawable() != first);

        type(login, R.id.login_pwd_et, "Demo@2024");
        tap(login, R.id.login_bt);
        // With the right password but no code, the screen refuses locally with a toast.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // the code the new picture shows: the server's last answer, as the app logs it
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RequestTask")) {
            // Keeps the last log entry matching the pattern; the prefix "onPostExecute-------" is
            // 20 characters, so "onPostExecute-------AB12" gives "AB12".
            code = item.msg.matches("onPostExecute-------[A-Z0-9]{4}") ? item.msg.substring(20) : code;
        }
        type(login, R.id.et_yzm, code);
        tap(login, R.id.login_bt);
        // With the code from the latest captcha, sign-in succeeds and opens TabActivity.
        assertEquals(TabActivity.class.getName(), next(login).getComponent().getClassName());

        // A successful sign-in saves the user's details, role, navigation setting, name and
        // logged-in flag in preferences.
        UserInfo user = prefs.getUserInfo();
        assertEquals("zhangwei", user.loginName);
        assertEquals("张伟", user.userName);
        assertEquals("SALE_MANAGER", user.getRoles().get(0).getCode());
        assertEquals(4, prefs.getInt(ConstantConfig.ROLE_NAVIGATION, 0));
        assertEquals("zhangwei", prefs.getString("save_name", ""));
        assertTrue(prefs.getBoolean("is_login_key", false));
        // The module data stored by the account DAO includes the m_work entry.
        assertTrue(new AccountDao(app).findOldData().toString().contains("\"mid\":\"m_work\""));
    }

    @Test
    public void savedAccountsArePickedAndRemovedAndThePasswordShowsAndHides() throws Exception {
        server = Backend.start(null);
        UserDao accounts = new UserDao(app);
        // Two saved accounts: one with its password kept, one with an empty password and saving
        // off.
        accounts.insertOrUpdateUA(new UASel("zhangwei", "Demo@2024", true));
        accounts.insertOrUpdateUA(new UASel("lina", "", false));
        Activity login = loginScreen();

        ListView list = openAccounts(login);
        assertEquals(2, list.getCount());
        // Picking row 0 fills the name, the password and the save box from the first saved
        // account.
        list.performItemClick(null, 0, 0);
        assertEquals("zhangwei", text(login, R.id.login_username_et));
        assertEquals("Demo@2024", text(login, R.id.login_pwd_et));
        assertTrue(((CheckBox) login.findViewById(R.id.is_save_pwd)).isChecked());

        list = openAccounts(login);
        // Builds row 0's view and taps its remove button; the first account, which is also the one
        // filled in, is deleted from the list and from the database, and the form is emptied.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_select_account_remove).performClick();
        assertEquals(1, list.getCount());
        assertEquals("lina", accounts.findAllUA().get(0).getLoginName());
        assertEquals("", text(login, R.id.login_username_et));
        assertEquals("", text(login, R.id.login_pwd_et));

        EditText password = login.findViewById(R.id.login_pwd_et);
        // Each tap on the eye toggles the password field between visible text and the masked
        // password type.
        tap(login, R.id.ivPwdStatus);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        tap(login, R.id.ivPwdStatus);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void autoLoginFromTheSplashOpensHomeAndALateResultReachesTheLoginScreen() throws Exception {
        // This device's encrypted id is added to the account's eqids on the server, so the silent
        // sign-in from this device is accepted.
        String device = AndroidUtil.getAesData(app);
        server = Backend.start(data -> Backend.person(data, "zhangwei").getAsJsonArray("eqids").add(device));
        // A saved name and the logged-in flag make the splash try signing in silently.
        prefs.putString("policyVersion", "2");
        prefs.putString("save_name", "zhangwei");
        prefs.putBoolen("is_login_key", true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // skipped while the silent login is still out: the login screen gets the result when it binds later
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // The silent sign-in runs through a bound service; a bound connection shows it is under
        // way.
        Backend.await("the silent login", () -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        splash.get().findViewById(R.id.start_skip_count_down).performClick();
        Intent toLogin = shadowOf(splash.get()).getNextStartedActivity();
        // Skipping while it is pending passes status 0 and isRequestLogin to the login screen.
        assertEquals(0, toLogin.getIntExtra("isLoginStatus", -1));
        assertTrue(toLogin.getBooleanExtra("isRequestLogin", false));
        // Waits until the silent sign-in has stored three module entries, then lets pending work
        // settle before the login screen is built.
        Backend.await("the silent login's modules", () -> new AccountDao(app).findOldData().length() == 3);
        Backend.settle(Duration.ofMillis(100));
        // The login screen gets the result when it binds and goes on to TabActivity, finishing
        // itself.
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(TabActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("zhangwei", prefs.getUserInfo().loginName);

        // the next start: the session comes back before the countdown ends, and the splash opens home
        splash.destroy();
        // The splash is destroyed first, so its connection ends before the next start reaches the
        // login service.
        Backend.serveLoginService();
        Activity again = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // This time the session returns before the countdown ends, and the splash opens
        // TabActivity directly.
        assertEquals(TabActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void passwordChangedAfterTheSilentSignInReachesTheSavedAccount() throws Exception {
        String device = AndroidUtil.getAesData(app);
        server = Backend.start(data -> Backend.person(data, "zhangwei").getAsJsonArray("eqids").add(device));
        prefs.putString("policyVersion", "2");
        prefs.putString("save_name", "zhangwei");
        prefs.putBoolen("is_login_key", true);
        // The saved account keeps the password that the change below must replace.
        new UserDao(app).insertOrUpdateUA(new UASel("zhangwei", "Demo@2024", true));
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertEquals(TabActivity.class.getName(), next(splash).getComponent().getClassName());

        Activity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        changePassword(change, "Demo@2024", "New#2025", "New#2025");
        Backend.await("the change", change::isFinishing);
        // The saved account now holds the new password.
        assertEquals("New#2025", new UserDao(app).findAllUA().get(0).getLoginPwd());
    }

    @Test
    public void ssoTicketLinkSignsItsAccountIn() throws Exception {
        server = Backend.start(null);
        prefs.putString("policyVersion", "2");
        // An icom login link with a ticket, limited to this app's package; the splash passes
        // isFromIcome on to the login screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("icom://login?ticket=TK-LINA-0001")).setPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        Intent toLogin = next(splash);
        assertTrue(toLogin.getBooleanExtra("isFromIcome", false));

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The ticket's account fills the name field and is signed in without a password.
        assertEquals("lina", text(login, R.id.login_username_et));
        assertEquals(TabActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("lina", prefs.getUserInfo().loginName);
    }

    @Test
    public void deviceAndAccountStatesShowTheirDialogsAndExit() throws Exception {
        String device = AndroidUtil.getDevId(app);
        // The server lists this device with the type "account", which drives the removed-account
        // state checked later.
        server = Backend.start(data -> data.getAsJsonObject("devices").add(device, object("type", "account")));
        // on login: this device set offline
        prefs.putString("devicesID", "DEMO-OFFLINE-DEVICE");
        Activity login = loginScreen();
        signIn(login, "zhangwei", "Demo@2024");
        AlertDialog offline = awaitDialog();
        // The offline message is formatted with the time and the admin text the server answers
        // with.
        assertEquals(app.getString(R.string.txt_mdm_offline, "2024-06-01 09:30", "移动设备管理员"), shadowOf(offline).getMessage());
        press(offline);
        assertEquals(LoginActivity.class.getName(), next(login).getComponent().getClassName());

        // on coming back to a screen: the account removed, then the device wiped
        prefs.putString("devicesID", device);
        ActivityController<SoftInfoActivity> about = Robolectric.buildActivity(SoftInfoActivity.class).setup();
        // Leaving and returning to a screen makes it check the device state again.
        about.pause().stop().restart().start().resume();
        AlertDialog removed = awaitDialog();
        assertEquals(app.getString(R.string.clearDevice_message), shadowOf(removed).getMessage());
        press(removed);
        assertEquals(LoginActivity.class.getName(), next(about.get()).getComponent().getClassName());

        // This device id makes the check report the device as wiped.
        prefs.putString("devicesID", "DEMO-WIPED-DEVICE");
        about = Robolectric.buildActivity(SoftInfoActivity.class).setup();
        about.pause().stop().restart().start().resume();
        AlertDialog wiped = awaitDialog();
        // The wipe sets clear_client and removes the device id, yet the process is killed only
        // once the dialog is confirmed.
        Backend.await("the wipe", () -> prefs.getBoolean("clear_client", false) && prefs.getString("devicesID", null) == null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        press(wiped);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the next start signs in again on the emptied database (the wipe cleared the host setting too)
        DbOpenHelper.getInstance(app).closeDB();
        prefs.putString(PubConstant.HOST_KEY, "127.0.0.1:" + server.getPort());
        prefs.putString("devicesID", "DEMO-NEW-DEVICE");
        assertEquals(TabActivity.class.getName(), signedIn("zhangwei", "Demo@2024").getComponent().getClassName());
    }

    @Test
    public void forcedLogoutsByAnExpiredSessionAndByPush() throws Exception {
        server = Backend.start(null);
        // the home screen of an earlier session the server no longer knows: its first call answers 302
        prefs.putBoolen("is_login_key", true);
        Activity home = Robolectric.buildActivity(TabActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(prefs.getBoolean("is_login_key", false));

        Activity login = loginScreen();
        signIn(login, "zhangwei", "Demo@2024");
        home = Robolectric.buildActivity(TabActivity.class, next(login)).setup().get();
        Backend.settle(Duration.ofMillis(500));
        // A push message of content type "aps" whose text is shown in the forced-logout dialog.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.CONTENT_TYPE", "aps").putExtra("cn.jpush.android.MESSAGE", "账号已在其他设备登录"));
        AlertDialog pushedOut = awaitDialog();
        assertEquals("账号已在其他设备登录", shadowOf(pushedOut).getMessage());
        press(pushedOut);
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void changedPasswordIsSavedAndLogoutFromTheMenuGoesBackToLogin() throws Exception {
        server = Backend.start(null);
        Activity login = loginScreen();
        ((CheckBox) login.findViewById(R.id.is_save_pwd)).setChecked(true);
        signIn(login, "zhangwei", "Demo@2024");
        Intent toHome = next(login);

        Activity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // Each row is old password, new, confirmation and the toast expected: empty old, empty
        // new, mismatched confirmation, and a new password the screen's check refuses.
        String[][] refused = {{"", "", "", app.getString(R.string.change_pwd_old)}, {"Demo@2024", "", "", app.getString(R.string.change_pwd_new)},
                {"Demo@2024", "New#2025", "New#2026", app.getString(R.string.change_pwd_not_match)},
                {"Demo@2024", "12345678", "12345678", app.getString(R.string.change_check_txt)}};
        for (String[] attempt : refused) {
            changePassword(change, attempt[0], attempt[1], attempt[2]);
            assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
        }
        // A wrong old password passes the local checks and is refused by the server.
        changePassword(change, "Wrong#2024", "New#2025", "New#2025");
        Backend.await("the server's answer", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        changePassword(change, "Demo@2024", "New#2025", "New#2025");
        Backend.await("the change", change::isFinishing);
        assertEquals(app.getString(R.string.change_pwd_ok), ShadowToast.getTextOfLatestToast());
        // After the change both the saved preference and the saved account hold the new password.
        assertEquals("New#2025", prefs.getString("save_pwd", ""));
        assertEquals("New#2025", new UserDao(app).findAllUA().get(0).getLoginPwd());

        TabActivity home = Robolectric.buildActivity(TabActivity.class, toHome).setup().get();
        // The fourth tab shows the settings, whose logout row asks for confirmation before
        // returning to the login.
        home.findViewById(R.id.four_layout).performClick();
        Backend.settle(Duration.ofMillis(200));
        home.findViewById(R.id.rl_login).performClick();
        Backend.settle(Duration.ofMillis(200));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Intent back = next(home);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(prefs.getBoolean("is_login_key", false));
        // The login screen opened by the logout shows the new saved password.
        assertEquals("New#2025", text(Robolectric.buildActivity(LoginActivity.class, back).setup().get(), R.id.login_pwd_et));
    }

    /**
     * Fills the three fields and submits without waiting; callers read the toast or wait for the
     * screen to finish.
     */
    private static void changePassword(Activity change, String old, String password, String again) throws InterruptedException {
        type(change, R.id.change_pwd_et_old, old);
        type(change, R.id.change_pwd_et_new, password);
        type(change, R.id.change_pwd_et_new_confirm, again);
        tap(change, R.id.change_pwd_btn_submit);
    }

    /**
     * Opens the saved-accounts popup, waits until it is showing and returns the list from its
     * content view.
     */
    private ListView openAccounts(Activity login) throws InterruptedException {
        tap(login, R.id.login_username_select);
        Backend.await("the saved accounts", () -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.login_account_list);
    }

    /**
     * A JSON object holding one string property, used for entries in the server's data.
     */
    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
