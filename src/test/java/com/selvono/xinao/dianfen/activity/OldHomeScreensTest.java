/*
 * Robolectric tests that drive screens the app never launches itself: two older splash screens,
 * the disclaimer, and two older home screens, asserting on what Robolectric shadows record
 * (started activities and services, broadcasts, dialogs, preferences, logs). Tests that need data
 * start the backend with Backend.start and sign in through Ui.signedIn before building the
 * activity. The started server is kept in the field so the @After hook can stop it. Private
 * helpers find the fragment on screen, measure how far the left menu slid after forcing a draw,
 * and collect the launcher badge counts from the broadcasts sent so far.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.next;
import static com.selvono.xinao.dianfen.Ui.signedIn;
import static com.selvono.xinao.dianfen.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.webkit.WebView;

import cn.garmefen.androidpn.NotificationService;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.activity.fragment.SettingFragment;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.LeftLatelyDao;
import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** The screens nothing in the app starts: the old splashes, the disclaimer, and the old home screens. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeScreensTest {
    /**
     * The Robolectric application shared by each test here, used for the package manager, for
     * sending broadcasts and for the shadow queries on started services and sent intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that need no backend; only the two home screen tests assign it.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        // The null check lets the tests that never started a server pass teardown.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newWelcomeOpensTheLoginAfterTwoSeconds() throws Exception {
        Activity splash = Robolectric.buildActivity(NewWelcome.class).setup().get();
        // After 1.9 s nothing has been started yet, so the login start checked next must come
        // after that mark and not earlier.
        Backend.settle(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theSelvonoXinaoLinkOpensIcomeWelcomeWithItsLogin() {
        // The deep link with the login extra; resolving it first shows the manifest's filter
        // routes this scheme to IcomeWelcome and no other activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selvono.xinao://login")).putExtra("allLoginMsg", "zhangwei");
        assertEquals(IcomeWelcome.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(IcomeWelcome.class, link).setup();
        // IcomeWelcome logs the extra under this tag, so entry 0 of that tag's log is the value
        // carried by the first link.
        assertEquals("zhangwei", ShadowLog.getLogsForTag("ok==allLoginmsg").get(0).msg);
        // a link without extras opens it too
        Robolectric.buildActivity(IcomeWelcome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("selvono.xinao://login"))).setup();
        // The second screen logs its missing extra as the text "null", as entry 1 of the same tag.
        assertEquals("null", ShadowLog.getLogsForTag("ok==allLoginmsg").get(1).msg);
    }

    @Test
    public void theDisclaimerStoresAgreeOrDisagreeAndReturnsIt() throws Exception {
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        WebView page = protocol.findViewById(R.id.protocol_content);
        // The page is loaded from the packaged asset, and the next check reads that asset directly
        // to prove it holds the disclaimer's heading text.
        assertEquals("file:///android_asset/protocol.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = app.getAssets().open("protocol.htm")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("免责声明"));
        }
        // Back does not leave: one of the two buttons must be chosen
        assertTrue(protocol.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is consumed and the screen stays open, so no result can be returned without a
        // button press.
        assertFalse(protocol.isFinishing());
        protocol.findViewById(R.id.protocol_disagree).performClick();
        assertTrue(protocol.isFinishing());
        // Disagreeing finishes the screen with NO_AGREE as its result code.
        assertEquals(ProtocolActivity.NO_AGREE, shadowOf(protocol).getResultCode());

        // A fresh instance that does not close at once shows that disagreeing stored nothing that
        // counts as consent.
        protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        assertFalse(protocol.isFinishing());
        protocol.findViewById(R.id.protocol_agree).performClick();
        assertEquals(ProtocolActivity.AGREE, shadowOf(protocol).getResultCode());
        // Agreeing also writes AGREE to the activity's own preferences (mode 0, private) under the
        // PROTOCOL key, and that stored value is what makes the next instance finish immediately.
        assertEquals(ProtocolActivity.AGREE, protocol.getPreferences(0).getInt(ProtocolActivity.PROTOCOL, 0));
        // agreed once, it closes at once
        assertTrue(Robolectric.buildActivity(ProtocolActivity.class).setup().get().isFinishing());
    }

    @Test
    public void mainFragmentActivityHasItsMenuTabsReceiversAndPushServiceAndAsksOnBack() throws Exception {
        // Null gives Backend.start no change to make, where the update test passes a lambda that
        // edits the server's data.
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        // The signed-in session caches the module list under FUNCTION_KEY; the second module's
        // first two functions serve as the seeded recent entry and the one added later.
        List<Module> modules = (List<Module>) DataCache.getInstance().get(PubConstant.FUNCTION_KEY);
        ModuleFunc clue = modules.get(1).getModuleFuncs().get(0);
        ModuleFunc business = modules.get(1).getModuleFuncs().get(1);
        // One seeded recent entry, so the left menu's list is expected to reach a count of exactly
        // one before the broadcast adds another.
        new LeftLatelyDao(app).addLately(clue, "http://127.0.0.1/clue");
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = controller.get();
        // Creating the screen starts the push NotificationService, checked here and again as
        // stopped when the screen is destroyed.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.main_worksop), text(main, R.id.include_main_title_name));
        assertTrue(shown(main) instanceof HomeFragment);

        // the left menu: the user, the recent functions (a new one on top), its entries
        View menu = MainFragmentActivity.mLeftPanelLayout.getView();
        ListView recent = menu.findViewById(R.id.lately_list);
        // The recent list fills asynchronously, so the test polls its count instead of reading it
        // at once.
        Backend.await("the recent functions", () -> recent.getCount() == 1);
        assertEquals("张伟", ((TextView) menu.findViewById(R.id.desktop_top_job)).getText().toString());
        // The refresh broadcast carries the function that was just used; after it the newest entry
        // is expected at position 0 and the seeded one moves to position 1.
        app.sendBroadcast(new Intent(PubConstant.REFRESH_LEFT_LATELY).putExtra("function", business));
        Backend.settle(Duration.ofMillis(100));
        assertEquals(List.of("商机管理", "线索管理"), List.of(((Lately) recent.getItemAtPosition(0)).getName(), ((Lately) recent.getItemAtPosition(1)).getName()));
        main.findViewById(R.id.include_main_title_exit).performClick();
        // The title's exit button opens the menu: the content's left edge moves right, so a
        // positive offset means open.
        assertTrue(slid(main) > 0);
        // MAIN_TO_LEFT closes the menu again, bringing the content back to offset 0.
        app.sendBroadcast(new Intent(PubConstant.MAIN_TO_LEFT));
        assertEquals(0, slid(main));

        menu.findViewById(R.id.linkman_layout).performClick();
        assertEquals(app.getString(R.string.main_contacts), text(main, R.id.include_main_title_name));
        assertTrue(shown(main) instanceof CommunicateFragment);
        menu.findViewById(R.id.setting_layout).performClick();
        assertTrue(shown(main) instanceof SettingFragment);
        main.findViewById(R.id.main_word_bt).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        main.findViewById(R.id.main_me_bt).performClick();
        assertEquals(app.getString(R.string.set), text(main, R.id.include_main_title_name));
        menu.findViewById(R.id.workspace_layout).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        menu.findViewById(R.id.desktop_top_layout).performClick();
        // The user's card opens EmpInfoActivity with isMe set, so it shows the signed-in user's
        // own details.
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(EmpInfoActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("isMe", false));
        menu.findViewById(R.id.exit_linear).performClick();
        Backend.settle(Duration.ofMillis(100));
        // Exit from the menu shows a confirm dialog with an OK view; cancelling it keeps the
        // session so the rest of the test can go on.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        // the receivers: a new version's dialog and mark
        AppContext.UpgradeUrl = "/uf/app/icrm-1.1.0.apk";
        AppContext.UpgradeType = "0";
        app.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
        app.sendBroadcast(new Intent(PubConstant.SHOW_NEW_LOGO));
        Backend.settle(Duration.ofMillis(100));
        // The update broadcast shows the prompt dialog, and the new-logo broadcast makes the home
        // screen's new mark visible.
        assertEquals(app.getString(R.string.exit_prompt_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_new_logo_iv).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        AppContext.UpgradeUrl = null;

        // Back asks to log out and leaves the screen open under the dialog; leaving stops the push service
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Backend.settle(Duration.ofMillis(100));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null && ShadowDialog.getLatestDialog().isShowing());
        // Back only shows the logout question; the screen keeps running under the dialog.
        assertFalse(main.isFinishing());
        // Destroying the screen is what stops the push service checked next.
        controller.pause().stop().destroy();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mainActivityOpensTheNotifiedPageOffersTheUpdateHasSettingsAndBadgesAfterHomeOrBack() throws Exception {
        // The server reports version 1.1.0, so the screen finds a newer version and shows the
        // update dialog checked below.
        server = Backend.start(data -> data.getAsJsonObject("app").addProperty("version", "1.1.0"));
        signedIn("zhangwei", "Demo@2024");
        // Opened from a notification, the screen goes straight on to the page named by truePath.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("isNotification", true).putExtra("truePath", "file:///pages/message.html")).setup();
        MainActivity main = controller.get();
        Intent page = next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///pages/message.html", page.getStringExtra("htmlPath"));

        // A one-element array holds the found dialog, since the lambda can only capture
        // effectively final locals.
        Dialog[] shown = new Dialog[1];
        Backend.await("the update dialog", () -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.tv_version) != null).findFirst().map(d -> shown[0] = d).isPresent());
        Dialog update = shown[0];
        assertEquals("v1.1.0", ((TextView) update.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("修复已知问题，提升稳定性", ((TextView) update.findViewById(R.id.tv_content)).getText().toString());
        update.dismiss();

        main.findViewById(R.id.ic_user).performClick();
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());

        // Back goes to the launcher and, 1.5 s later, sets the badge to the unread count; so does Home
        assertEquals(0, badges().get(badges().size() - 1).intValue());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(next(main).hasCategory(Intent.CATEGORY_HOME));
        // Back opens the launcher, and about 1.5 s later the badge is set to the unread count, 2.
        Backend.await("the badge after Back", () -> badges().get(badges().size() - 1) == 2);
        // The count of badge broadcasts so far, so the Home check waits for a new broadcast
        // instead of matching the one Back already sent.
        int set = badges().size();
        // The system reports a Home press as ACTION_CLOSE_SYSTEM_DIALOGS with the reason
        // "homekey", which is what the app listens for.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Backend.await("the badge after Home", () -> badges().size() > set && badges().get(badges().size() - 1) == 2);
    }

    /** Where the content lies once the slide is over: the menu's layout scrolls as the window is drawn. */
    private static int slid(Activity main) throws InterruptedException {
        // 400 ms lets the slide animation finish before the offset is read.
        Backend.settle(Duration.ofMillis(400));
        View window = main.getWindow().getDecorView();
        // Drawing the whole window into an ARGB bitmap runs a draw pass, which is when the menu's
        // layout applies its scroll.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // The title bar's parent is the sliding content, so its left edge is the slide distance.
        return ((View) main.findViewById(R.id.main_title_layout).getParent()).getLeft();
    }

    /**
     * Idles the main looper so pending fragment transactions commit, then returns the first added,
     * not hidden fragment in the manager's order, or null when none is showing.
     */
    private static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /** The counts the app set on the launcher icon (the common badge broadcast), in order. */
    private List<Integer> badges() {
        // Counts are read from every broadcast the application sent, oldest first, so the last
        // element is the latest badge.
        List<Integer> counts = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                // A badge broadcast with no badge_count extra shows up as -1.
                counts.add(sent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }
}
