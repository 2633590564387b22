/*
 * Drives the signed-in home screen and the screens it opens under Robolectric against a
 * `BackendServer` that each test starts through `Backend.start`, sometimes after editing its JSON
 * data. A test signs in through `home` or `signedIn`, opens `TabActivity` with `open`, then taps
 * views, waits with `Backend.await` or `Backend.settle`, and reads the shadows' dialogs, toasts,
 * started intents and broadcasts. The `server` and `screen` fields carry state across helper
 * calls: `home` tears down the previous screen before opening the next, and `stopBackend` stops
 * whichever server a test left running. The helpers find workbench tiles by title, the single
 * visible tab fragment and the launcher badge count last broadcast.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evterio.network.manager.DownloadFileManager;
import com.google.gson.JsonObject;

import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.activity.fragment.MessageFragment;
import com.selvono.xinao.dianfen.activity.fragment.ProjectFragment;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.LeftLatelyDao;
import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.widget.ClipImageActivity;
import com.selvono.xinao.dianfen.widget.QrCodeDialog;
import com.selvono.xinao.icrm.R;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** The home screen after sign-in, against the backend stand-in: its tabs, the workbench, the "My" tab and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The Robolectric application: tests send broadcasts through it and read its shadow for
     * receivers, popups, permissions and sent intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's preference store, which the tests read to see what the app remembered (an ignored
     * version, the saved city, package entries) and edit to remove the policy address.
     */
    private final PreferenceUtils prefs = PreferenceUtils.getInstance();
    /**
     * Reassigned whenever a test restarts the backend, so the teardown stops only the last one
     * started.
     */
    private BackendServer server;
    /**
     * Controller of the latest `TabActivity`; tests drive its lifecycle (pause, resume, stop,
     * restart), and `home` destroys it before building a new one.
     */
    private ActivityController<TabActivity> screen;

    @After
    public void stopBackend() {
        // The field is still null when `Backend.start` throws before assigning it, so the check
        // keeps teardown from masking that failure.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eachRoleGetsItsTabsAndFirstTab() throws Exception {
        // Null passes no edit to the backend's data.
        server = Backend.start(null);
        // ALL_MODEL: all four tabs, the home page tab first
        TabActivity home = home("zhangwei", "Demo@2024");
        assertEquals(View.VISIBLE, home.findViewById(R.id.first_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.second_layout).getVisibility());
        // `shown` also asserts that no second tab fragment is visible at the same time.
        assertTrue(shown(home) instanceof ProjectFragment);
        assertEquals("销售赋能", text(home, R.id.tv_title));
        // NO_MAIN_MODEL: no home page tab, the message tab first
        home = home("wangqiang", "Wq2024abc");
        assertEquals(View.VISIBLE, home.findViewById(R.id.first_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.second_layout).getVisibility());
        assertTrue(shown(home) instanceof MessageFragment);
        // neither: the workbench and "My" alone, the workbench first
        home = home("liuyang", "Ly2024abc");
        assertEquals(View.GONE, home.findViewById(R.id.first_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.second_layout).getVisibility());
        assertTrue(shown(home) instanceof HomeFragment);
    }

    @Test
    public void tabsReloadWhenTappedAgainAndTheMessageTabCountsUnread() throws Exception {
        // Adds 97 unread messages for one account, enough to push its count into the capped "99+"
        // form asserted below.
        server = Backend.start(data -> {
            for (int i = 0; i < 97; i++) {
                data.getAsJsonArray("messages").add(JsonParser.parseString("{\"to\":\"zhangwei\",\"statusId\":\"10015\",\"read\":false}"));
            }
        });
        TabActivity home = home("wangqiang", "Wq2024abc");
        // For this account the unread number stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.tv_num).getVisibility());
        home = home("lina", "Lina#2024");
        assertEquals("1", text(home, R.id.tv_num));
        home = home("zhangwei", "Demo@2024");
        assertEquals("99+", text(home, R.id.tv_num));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_num).getVisibility());

        // a second tap on the shown tab loads its page again
        WebView page = shown(home).getView().findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        page.loadUrl("about:blank");
        // `second_layout` is the tab already shown for this role, so this is the second tap.
        tab(home, R.id.second_layout);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        tab(home, R.id.first_layout);
        assertTrue(shown(home) instanceof MessageFragment);
        assertEquals("消息中心", text(home, R.id.tv_title));

        // the page asks for a new count after each resume: handled once, and a failed count hides the number
        screen.pause().resume();
        screen.pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("updateMsgNum")).size());
        // With the server down, the count request sent by the broadcast below fails.
        server.stop();
        // `setPackage` confines the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("updateMsgNum").setPackage(app.getPackageName()));
        View count = home.findViewById(R.id.tv_num);
        // The count arrives asynchronously, so the test polls instead of asserting at once.
        Backend.await("the failed count", () -> count.getVisibility() == View.GONE);
    }

    @Test
    public void theTitleBarIsWhiteAndOneForcedLogoutShowsOneDialog() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // The cast holds only while the navbar background is a plain colour drawable.
        assertEquals(Color.WHITE, ((ColorDrawable) home.findViewById(R.id.rl_navbar).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) home.findViewById(R.id.tv_title)).getCurrentTextColor());
        app.sendBroadcast(new Intent("loginOut").putExtra("msg", "账号已在其他设备登录").setPackage(app.getPackageName()));
        // Gives the receiver and the dialog it opens time to run before dialogs are counted.
        Backend.settle(Duration.ofMillis(200));
        // Only dialogs still showing are counted, so ones dismissed earlier in the run do not
        // inflate the number.
        long shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        assertEquals(1, shown);
    }

    @Test
    public void workbenchShowsTheGroupsRemarksAndDownloadsEachPackageRetryingAFailedOne() throws Exception {
        server = Backend.start(null);
        // Sign-in happens first to get the intent for the home screen; the port is kept and the
        // server stopped so that every package download the home screen starts fails.
        Intent toHome = signedIn("liuyang", "Ly2024abc");
        int port = server.getPort();
        server.stop();
        TabActivity home = open(toHome);

        // the groups and their functions; each package's download failed with the server away
        ListView groups = home.findViewById(R.id.lv_module);
        // Child 1 is the second group row in the list.
        assertEquals("销售工作台", ((TextView) groups.getChildAt(1).findViewById(R.id.item_module_title)).getText().toString());
        View clue = tile(home, "线索管理");
        View progress = clue.findViewById(R.id.fun_item_progress_rlayout);
        // The package URL combines the saved port with the function's version and name; the
        // download is over once the manager no longer runs that task.
        Backend.await("the failed download", () -> !DownloadFileManager.isRunTask("http://127.0.0.1:" + port + "/h5/zip/1.2.0_pan-clue-manager.zip"));
        // After the failure the progress overlay stays up and acts as the retry button.
        assertEquals(View.VISIBLE, progress.getVisibility());
        File unzipped = new File(FilePathUtils.getDefaultUnzipFile(), "pan-clue-manager/index.html");
        assertFalse(unzipped.exists());

        // a tap on it retries: the bar fills, the package is unpacked
        server = BackendServer.start(port, new File("stubs/server/data.json"));
        progress.performClick();
        // The overlay is hidden once the package has arrived and been unpacked.
        Backend.await("the package", () -> progress.getVisibility() == View.GONE);
        ProgressBar bar = clue.findViewById(R.id.func_item_progressbar);
        assertTrue(bar.getMax() > 0);
        // A full bar means progress reached its maximum, checked as positive first so an untouched
        // bar at 0/0 does not pass.
        assertEquals(bar.getMax(), bar.getProgress());
        assertTrue(unzipped.exists());

        // the public packages come again on REFRESH_DWONLOAD_PUBLIC_ZIP
        File messages = new File(FilePathUtils.getDefaultUnzipFile(), "messageCenter/index.html");
        assertFalse(messages.exists());
        // This broadcast makes the home screen fetch the public packages again.
        app.sendBroadcast(new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP).setPackage(app.getPackageName()));
        Backend.await("the public package", messages::exists);

        // the next sign-in brings a new version of a package: its remark is shown, and it comes again
        server.stop();
        // Raises the version of the first function in the second group to 1.3.0 for the next
        // sign-in.
        server = Backend.start(data -> data.getAsJsonArray("modules").get(1).getAsJsonObject().getAsJsonArray("funcs")
                .get(0).getAsJsonObject().addProperty("zver", "1.3.0"));
        home = home("liuyang", "Ly2024abc");
        // The remarks dialog fragment is added under the tag "TabActivity".
        DialogFragment remarks = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TabActivity");
        assertEquals("线索列表支持按状态筛选\n", ((TextView) remarks.getDialog().findViewById(ando.file.R.id.content)).getText().toString());
        // The confirm button closes the dialog; the short settle lets the fragment removal
        // complete.
        remarks.getDialog().findViewById(R.id.ll_ok).performClick();
        Backend.settle(Duration.ofMillis(100));
        assertFalse(remarks.isAdded());
        // Waits until the preferences have no entry under the new version's package path.
        Backend.await("the new version", () -> !prefs.isContains("/h5/zip/1.3.0_pan-clue-manager.zip"));
    }

    @Test
    public void aTappedFunctionOpensItsPageTheMapOrItsAppAndIsRecorded() throws Exception {
        // Gives the third group's first function a server page URL and adds a function with status
        // `SETUPFILE`, an app package name and a web address to install it from.
        server = Backend.start(data -> {
            JsonObject tools = data.getAsJsonArray("modules").get(2).getAsJsonObject();
            tools.getAsJsonArray("funcs").get(0).getAsJsonObject().addProperty("url", "/h5/visit/index.html");
            tools.getAsJsonArray("funcs").add(JsonParser.parseString("{\"fid\":\"f_sign\",\"fsid\":\"3\",\"title\":\"电子签章\","
                    + "\"status\":\"SETUPFILE\",\"ver\":\"1.0.0\",\"apkg\":\"com.example.sign\",\"apkUrl\":\"https://apps.example/sign\"}"));
        });
        TabActivity home = home("liuyang", "Ly2024abc");
        File page = new File(FilePathUtils.getDefaultUnzipFile(), "pan-clue-manager/index.html");
        // Waits for the first package to unpack so its local page can be opened.
        Backend.await("the package", page::exists);
        String host = "http://127.0.0.1:" + server.getPort();

        assertEquals("file://" + page, opened(home, "线索管理").getStringExtra("htmlPath"));
        assertEquals(host + "/h5/visit/index.html", opened(home, "拜访记录").getStringExtra("htmlPath"));
        assertEquals(MapMessageActivity.class.getName(), opened(home, "客户地图").getComponent().getClassName());
        List<Lately> recent = new LeftLatelyDao(app).findAllLately();
        // Three functions were opened but only two were recorded, and the first recorded entry is
        // the first one opened.
        assertEquals(2, recent.size());
        assertEquals("file://" + page, recent.get(0).getUrl());

        // an app not installed: its installer is downloaded with a notification, then handed to the system
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapTile(home, "移动审批");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您没有安装此APP,是否需要安装", shadowOf(offer).getMessage());
        // Confirming the offer starts the download; the next started intent hands the installer
        // over with the package-archive type.
        press(offer);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent install = next(home);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // No notification remains once the download is handed to the system.
        assertEquals(0, shadowOf(notifications).size());
        // or, for a page address, the browser
        tapTile(home, "电子签章");
        // For the added function the confirmed offer opens its web address instead of downloading.
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Uri.parse("https://apps.example/sign"), next(home).getData());
        // an installed app is started
        ComponentName approval = new ComponentName("com.example.approval", "com.example.approval.Main");
        // Registering a launcher activity for the package lets the package manager find a launch
        // intent for it, so the tap starts the app and shows no offer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(approval);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(approval, launcher);
        assertEquals(approval, opened(home, "移动审批").getComponent());
    }

    @Test
    public void frequentFunctionsAreManagedAndAFunctionShowsItsUnreadBubble() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // The third tab is the one that holds the frequent-functions row and the tiles.
        tab(home, R.id.third_layout);
        RecyclerView usage = home.findViewById(R.id.rv_usage);
        assertEquals(3, usage.getAdapter().getItemCount());
        // Manage mode changes the button label and shows an add icon on the tiles.
        tap(home, R.id.tv_manage);
        assertEquals("完成", text(home, R.id.tv_manage));
        Backend.settle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, tile(home, "拜访记录").findViewById(R.id.iv_add).getVisibility());
        tapTile(home, "拜访记录");
        Backend.settle(Duration.ofMillis(100));
        assertEquals(4, usage.getAdapter().getItemCount());
        tapTile(home, "移动审批");
        // The row holds at most four, so the fifth add is refused with a toast and the count stays
        // at 4.
        assertEquals("该区域最多添加4个应用", ShadowToast.getTextOfLatestToast());
        assertEquals(4, usage.getAdapter().getItemCount());
        View first = usage.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("线索管理", ((TextView) first.findViewById(R.id.tv_usage)).getText().toString());
        // Removing the first entry brings the row back to three.
        first.findViewById(R.id.img_remove).performClick();
        Backend.settle(Duration.ofMillis(100));
        assertEquals(3, usage.getAdapter().getItemCount());
        tap(home, R.id.tv_manage);
        assertEquals("管理", text(home, R.id.tv_manage));

        // a page counts the unread items of its function: the bubble shows them when the workbench comes back
        DataCache.getInstance().put("clue", "120");
        DataCache.getInstance().put("business", "5");
        // Bubbles are refreshed on resume: 120 is capped to "99+", 5 is shown as is, and a
        // function with no count keeps its bubble hidden.
        screen.pause().resume();
        Backend.settle(Duration.ofMillis(100));
        assertEquals("99+", ((TextView) tile(home, "线索管理").findViewById(R.id.newimage)).getText().toString());
        assertEquals("5", ((TextView) tile(home, "商机管理").findViewById(R.id.newimage)).getText().toString());
        assertEquals(View.GONE, tile(home, "客户地图").findViewById(R.id.newimage).getVisibility());
    }

    @Test
    public void fromTheSplashTheHomeScreenOffersTheUpdateDownloadsItAndRemembersAnIgnoredVersion() throws Exception {
        // Version 9.9.9 is newer than the installed app, so the home screen offers an update.
        server = Backend.start(data -> data.getAsJsonObject("app").addProperty("version", "9.9.9"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent toHome = signedIn("zhangwei", "Demo@2024");
        TabActivity home = open(toHome);
        // A null argument accepts any update dialog.
        Dialog offer = awaitUpdate(null);
        assertEquals("v9.9.9", ((TextView) offer.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("修复已知问题，提升稳定性", ((TextView) offer.findViewById(R.id.tv_content)).getText().toString());
        // Confirming downloads the package; the system then receives an install intent, and the
        // notification used along the way is on the "tip" channel and has been cleared.
        offer.findViewById(R.id.tv_sure).performClick();
        Intent install = next(home);
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("tip", shadowOf(notifications).getNotificationChannels().get(0).getId());
        assertEquals(0, shadowOf(notifications).size());

        // ignored: the next home screen from the splash does not ask again
        open(toHome);
        // Opening again from the same intent offers the update again; cancelling stores a true
        // flag under the version string.
        Dialog ignored = awaitUpdate(offer);
        ignored.findViewById(R.id.tv_cancel).performClick();
        assertTrue(prefs.getBoolean("9.9.9", false));
        // A third opening after the ignore shows no dialog, even after half a second.
        home = open(toHome);
        Backend.settle(Duration.ofMillis(500));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a forced update offers no ignore; when its download fails it is offered again
        server.stop();
        // A forced 9.9.10 with a package URL the server has withdrawn, so its download fails.
        server = Backend.start(data -> {
            data.getAsJsonObject("app").addProperty("version", "9.9.10");
            data.getAsJsonObject("app").addProperty("force", true);
            // a package the server no longer has
            data.getAsJsonObject("app").addProperty("url", "/uf/app/withdrawn");
        });
        // A fresh sign-in triggers the check for the forced version.
        home = home("zhangwei", "Demo@2024");
        offer = awaitUpdate(ignored);
        // The cancel button is hidden for a forced update.
        assertEquals(View.GONE, offer.findViewById(R.id.tv_cancel).getVisibility());
        offer.findViewById(R.id.tv_sure).performClick();
        // The failed download brings up a new dialog instead of leaving the user without one.
        Dialog again = awaitUpdate(offer);
        assertEquals("v9.9.10", ((TextView) again.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void afterHomeTheLauncherBadgeShowsTheUnreadCountAndComingBackClearsIt() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // The "homekey" reason marks the system-dialogs broadcast as a press of the home key.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        screen.pause().stop();
        // After the home key and the stop, the app broadcasts the unread count as the launcher
        // badge, 2 for this account.
        Backend.await("the badge", () -> badge() == 2);
        // Coming back sends a badge of 0, and `badge` reads the latest one.
        screen.restart().start().resume();
        assertEquals(0, badge());
    }

    @Test
    public void backAsksTheWebTabsPageToGoBackElsewhereGoesToTheLauncherAndSetsTheBadge() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // On a web tab, back is passed to the page's script and no activity starts.
        back(home);
        assertEquals("javascript:goBack()", shadowOf((WebView) shown(home).getView().findViewById(R.id.webview)).getLastLoadedUrl());
        assertNull(shadowOf(home).getNextStartedActivity());
        // On the fourth tab, back sends the app to the launcher with a home intent instead of
        // finishing, then sets the badge.
        tab(home, R.id.four_layout);
        back(home);
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
        Backend.await("the badge", () -> badge() == 2);
    }

    @Test
    public void theHeadImageIsTakenOrPickedClippedAndShownRound() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // Camera and storage permissions are granted first so the popup's buttons reach the camera
        // and the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PopupWindow popup = headPopup(home);
        // anchored to the home screen's own window (the view it was placed by)
        Field anchor = PopupWindow.class.getDeclaredField("mParentRootView");
        anchor.setAccessible(true);
        assertSame(home.getWindow().getDecorView(), ((WeakReference<?>) anchor.get(popup)).get());
        popup.getContentView().findViewById(R.id.btn_camera).performClick();
        // The popup closes when a choice is made.
        assertFalse(popup.isShowing());
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 400 by 300 picture where the camera intent was told to save, then returns
        // success with no data, as a camera that wrote to the output does.
        picture(new File(photo.getPath()), 400, 300);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result goes to the clipping screen with the same photo URI.
        Intent clip = shadowOf(home).getNextStartedActivity();
        assertEquals(ClipImageActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(photo, clip.getData());

        // The clipping screen is built from the started intent, its confirm button is pressed, and
        // its result is fed back to the home screen.
        Activity clipping = Robolectric.buildActivity(ClipImageActivity.class, clip).setup().get();
        clicked(clipping.getWindow().getDecorView(), "确定");
        shadowOf(home).receiveResult(clip, shadowOf(clipping).getResultCode(), shadowOf(clipping).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.circle_hand_img)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > 0);

        // or picked from the gallery
        popup = headPopup(home);
        popup.getContentView().findViewById(R.id.btn_photo).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        Uri picked = Uri.fromFile(picture(new File(app.getCacheDir(), "picked.png"), 200, 200));
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMyTabShowsTheUserTheCacheAndOpensItsRows() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // A 64 KiB file in the cache directory: 65536 / 1048576 = 0.0625 MB, shown as "0.06M".
        Files.write(new File(app.getCacheDir(), "page.bin").toPath(), new byte[64 * 1024]);
        tab(home, R.id.four_layout);
        assertEquals("我的", text(home, R.id.tv_title));
        assertEquals("张伟", text(home, R.id.tv_name));
        assertEquals("北京分公司", text(home, R.id.tv_label));
        // The expected avatar colour is built from the hash of the avatar path: full alpha, each
        // colour channel limited to the bits of 0x9F.
        int avatar = 0xFF000000 | ("/uf/avatar/10001.png".hashCode() & 0x9F9F9F);
        assertAvatar(home.findViewById(R.id.iv_head), avatar);
        assertEquals("0.06M", text(home, R.id.tv_cache_size));
        tap(home, R.id.rl_clear_cache);
        Backend.settle(Duration.ofMillis(100));
        // The clear only happens after its confirm dialog's OK, and then the label reads "0M" and
        // the cache directory is empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("0M", text(home, R.id.tv_cache_size));
        assertEquals(0, app.getCacheDir().list().length);

        tap(home, R.id.cl_user);
        // The user screen is built from the intent the home screen started and shows the same
        // avatar.
        Activity user = Robolectric.buildActivity(UserInfoActivity.class, next(home)).setup().get();
        assertEquals("张伟", text(user, R.id.tv_name));
        assertEquals("销售经理", text(user, R.id.tv_role));
        assertAvatar(user.findViewById(R.id.iv_head), avatar);
        tap(home, R.id.rl_about);
        assertEquals(SoftInfoActivity.class.getName(), next(home).getComponent().getClassName());
        tap(home, R.id.rl_opinion);
        assertEquals(FeedBackActivity.class.getName(), next(home).getComponent().getClassName());
        tap(home, R.id.rl_handbook);
        assertEquals("http://docs.example/app-newBusiness/toDoNoticeApp/toDoNoticeApp/#/onePage", next(home).getStringExtra("htmlPath"));
        // the permission page, for the group's own organisation only
        tap(home, R.id.rl_permission);
        assertEquals("http://portal.example/#/roleList?from=appCenter&Source=nMain", next(home).getStringExtra("htmlPath"));
        // A second account signs in, and its "My" tab hides the permission row.
        home = home("wangqiang", "Wq2024abc");
        tab(home, R.id.four_layout);
        assertEquals(View.GONE, home.findViewById(R.id.rl_permission).getVisibility());
    }

    @Test
    public void theSettingsScreensServiceUpdateAboutFeedbackAndQrCode() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        // The user image in the title bar opens the settings screen.
        tap(home, R.id.img_user);
        Activity settings = Robolectric.buildActivity(SettingActivity.class, next(home)).setup().get();
        assertEquals("v 1.0.0", text(settings, R.id.soft_version));

        tap(settings, R.id.setting_func01);
        Activity service = Robolectric.buildActivity(ServiceAndSupportActivity.class, next(settings)).setup().get();
        // The support numbers load asynchronously; tapping the hotline places an `ACTION_CALL`
        // with a `tel:` URI.
        Backend.await("the numbers", () -> "400-800-1234".equals(text(service, R.id.hotline_num)));
        tap(service, R.id.hotline_num);
        Intent call = next(service);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:400-800-1234"), call.getData());
        tap(service, R.id.mail_address);
        // The mail intent arrives wrapped in a chooser, so the real one is taken from
        // `EXTRA_INTENT`.
        Intent mail = next(service).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // nothing newer: a toast
        tap(settings, R.id.setting_func02);
        Backend.await("the answer", () -> app.getString(R.string.setting_the_new_version).equals(ShadowToast.getTextOfLatestToast()));

        tap(settings, R.id.setting_func03);
        Activity about = Robolectric.buildActivity(SoftInfoActivity.class, next(settings)).setup().get();
        assertEquals("Version 1.0.0", text(about, R.id.soft_version));
        // The about screen's new-version mark is hidden when the app is up to date.
        assertEquals(View.GONE, about.findViewById(R.id.iv_version).getVisibility());
        tap(about, R.id.rl_qrcode);
        assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        tap(settings, R.id.setting_func04);
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, next(settings)).setup().get();
        // Toasts are reset so the empty submit below cannot leave a matching toast behind.
        ShadowToast.reset();
        tap(feedback, R.id.tv_submit);
        // 201 characters give a counter of 201/200 in the red error colour, and the submit is
        // refused locally with a length toast.
        type(feedback, R.id.feedBack_et, "很".repeat(201));
        assertEquals("201/200", text(feedback, R.id.tv_num));
        assertEquals(0xFFEE0A24, ((TextView) feedback.findViewById(R.id.tv_num)).getCurrentTextColor());
        tap(feedback, R.id.tv_submit);
        assertEquals("反馈内容长度不能超过200个字符！", ShadowToast.getTextOfLatestToast());
        // Spaces alone pass the local check, and the refusal toast arrives asynchronously.
        type(feedback, R.id.feedBack_et, "   ");
        tap(feedback, R.id.tv_submit);
        Backend.await("the refusal", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        type(feedback, R.id.feedBack_et, "地图加载慢");
        // Five characters give a counter of 5/200; a successful submit finishes the screen and
        // shows the success toast.
        assertEquals("5/200", text(feedback, R.id.tv_num));
        tap(feedback, R.id.tv_submit);
        Backend.await("the answer", feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        tap(settings, R.id.setting_func05);
        Activity qr = Robolectric.buildActivity(QrCodeActivity.class, next(settings)).setup().get();
        // The QR screen shows a generated bitmap.
        assertTrue(((ImageView) qr.findViewById(R.id.qcode_img)).getDrawable() instanceof BitmapDrawable);

        // a newer version: the check offers it, and the about screen marks it
        server.stop();
        // A restarted server with 1.1.0 and a new sign-in; the settings and about screens are
        // built without an intent.
        server = Backend.start(data -> data.getAsJsonObject("app").addProperty("version", "1.1.0"));
        signedIn("zhangwei", "Demo@2024");
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(settings, R.id.setting_func02);
        Dialog offer = awaitUpdate(null);
        assertEquals("v1.1.0", ((TextView) offer.findViewById(R.id.tv_version)).getText().toString());
        about = Robolectric.buildActivity(SoftInfoActivity.class).setup().get();
        // A newer version on the server makes the about screen show its mark, and its update row
        // offers the same version.
        assertEquals(View.VISIBLE, about.findViewById(R.id.iv_version).getVisibility());
        tap(about, R.id.rl_version_update);
        assertEquals("v1.1.0", ((TextView) awaitUpdate(offer).findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void theLoginScreenOpensThePolicyChecksForUpdatesAndKeepsTheCity() throws Exception {
        server = Backend.start(data -> data.getAsJsonObject("app").addProperty("version", "1.1.0"));
        // The splash is started from the app's launch intent and hands over to the login screen.
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
        // Agreeing in the policy dialog lets the login screen go on to its update check and
        // location lookup.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Backend.await("the update check", () -> "/uf/app/icrm-1.0.0.apk".equals(AppContext.UpgradeUrl));
        // The city is saved as JSON in the "citys" preference under "userCity".
        Backend.await("the location", () -> prefs.getString("citys", "").contains("userCity"));
        assertEquals("北京市", new JSONObject(prefs.getString("citys", "")).getString("userCity"));

        // The policy address is the server's page, used by both the login and about screens.
        String policy = "http://127.0.0.1:" + server.getPort() + "/h5/policy/index.html";
        tap(login, R.id.tv_policy);
        Intent page = next(login);
        assertEquals(WorkWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(policy, page.getStringExtra("htmlPath"));
        Activity about = Robolectric.buildActivity(SoftInfoActivity.class).setup().get();
        tap(about, R.id.rl_privacy_agreement);
        assertEquals(policy, next(about).getStringExtra("htmlPath"));
        // no address known yet
        prefs.remove("policyUrl");
        tap(login, R.id.tv_policy);
        assertEquals("您点的文件不存在，稍后您再试试", ShadowToast.getTextOfLatestToast());
    }

    /** Signs in through the login screen and opens the home screen it hands over to. */
    private TabActivity home(String name, String password) throws Exception {
        // Destroying the previous screen unregisters its receivers, so counts such as the
        // one-receiver check see only the new screen.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Intent toHome = signedIn(name, password);
        // the system hands a new connectivity receiver the last network state at once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return open(toHome);
    }

    private TabActivity open(Intent toHome) throws InterruptedException {
        // `setup` runs create, start, resume and visible; the settle then lets the first
        // asynchronous loads arrive.
        screen = Robolectric.buildActivity(TabActivity.class, toHome).setup();
        Backend.settle(Duration.ofMillis(300));
        return screen.get();
    }

    /** The tile of a function on the workbench, by its title. */
    private static View tile(TabActivity home, String title) {
        // Only rows and tiles that are currently attached are searched, and an `AssertionError`
        // names a title that is not found.
        ListView groups = home.findViewById(R.id.lv_module);
        for (int g = 0; g < groups.getChildCount(); g++) {
            GridView grid = groups.getChildAt(g).findViewById(R.id.item_module_grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                // `contentEquals` compares against the `CharSequence` the text view holds without
                // converting it first.
                if (title.contentEquals(((TextView) grid.getChildAt(i).findViewById(ando.file.R.id.text)).getText())) {
                    return grid.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no function " + title);
    }

    /** Taps a function's tile; the app ignores a second tap within a second, so its clock moves on first. */
    private static void tapTile(TabActivity home, String title) {
        View tile = tile(home, title);
        GridView grid = (GridView) tile.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The tile's index among the grid's children is passed as the position, which equals the
        // adapter position only while the grid starts at its first item.
        grid.performItemClick(tile, grid.indexOfChild(tile), 0);
    }

    private static Intent opened(TabActivity home, String title) throws InterruptedException {
        tapTile(home, title);
        // Returns the intent the tap started, through `next`.
        return next(home);
    }

    /** The update dialog the home screen shows, other than before. */
    private static Dialog awaitUpdate(Dialog before) throws InterruptedException {
        // Waits for a showing dialog other than `before` that has a `tv_version` view, which sets
        // the update dialog apart from other dialogs.
        Backend.await("the update dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_version) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The round picture shows the server's avatar (its colour around a white disc). */
    private static void assertAvatar(ImageView head, int colour) throws InterruptedException {
        // Polls until the drawable is a bitmap whose pixel at half the width and 3/20 of the
        // height, row 30 for a 200 px tall bitmap, matches the colour.
        Backend.await("the avatar", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() / 2,
                ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight() * 3 / 20) == colour);
    }

    private PopupWindow headPopup(TabActivity home) {
        tap(home, R.id.hand_img_framelayout);
        // Returns the most recent popup window of the application and asserts that it is showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static File picture(File file, int width, int height) throws IOException {
        // Creates the parent directories so that writing to a path the camera intent named does
        // not fail.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Clicks the view under root that shows text. */
    private static void clicked(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Throws if nothing matches, and asserts that the click reached a listener.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    private static void back(TabActivity home) {
        // Only a key-down event is dispatched.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The launcher badge count the app last sent. */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast backwards; -1 means no badge broadcast or one without a
        // count.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    /** Taps a tab and lets the fragment switch go through. */
    private static void tab(TabActivity home, int id) throws InterruptedException {
        tap(home, id);
        // The settle lets the fragment transaction run before the caller inspects the tab.
        Backend.settle(Duration.ofMillis(100));
    }

    private static Fragment shown(TabActivity home) {
        // Returns null when no fragment is visible, and fails when more than one is.
        Fragment visible = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("one tab at a time", visible);
                visible = f;
            }
        }
        return visible;
    }
}
