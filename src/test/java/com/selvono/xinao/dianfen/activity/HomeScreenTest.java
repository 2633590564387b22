package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.activity.fragment.MessageFragment;
import com.selvono.xinao.dianfen.activity.fragment.ProjectFragment;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.BackendServer;

/** The home screen after sign-in, against the backend stand-in: its tabs, the workbench, the "My" tab and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance();
    private BackendServer server;
    private ActivityController<TabActivity> screen;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eachRoleGetsItsTabsAndFirstTab() throws Exception {
        server = Backend.start(null);
        // ALL_MODEL: all four tabs, the home page tab first
        TabActivity home = home("zhangwei", "Demo@2024");
        assertEquals(View.VISIBLE, home.findViewById(R.id.first_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.second_layout).getVisibility());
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
        server = Backend.start(data -> {
            for (int i = 0; i < 97; i++) {
                data.getAsJsonArray("messages").add(JsonParser.parseString("{\"to\":\"zhangwei\",\"statusId\":\"10015\",\"read\":false}"));
            }
        });
        TabActivity home = home("wangqiang", "Wq2024abc");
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
        tab(home, R.id.second_layout);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        tab(home, R.id.first_layout);
        assertTrue(shown(home) instanceof MessageFragment);
        assertEquals("消息中心", text(home, R.id.tv_title));

        // the page asks for a new count after each resume: handled once, and a failed count hides the number
        screen.pause().resume();
        screen.pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("updateMsgNum")).size());
        server.stop();
        app.sendBroadcast(new Intent("updateMsgNum").setPackage(app.getPackageName()));
        View count = home.findViewById(R.id.tv_num);
        Backend.await("the failed count", () -> count.getVisibility() == View.GONE);
    }

    @Test
    public void theTitleBarIsWhiteAndOneForcedLogoutShowsOneDialog() throws Exception {
        server = Backend.start(null);
        TabActivity home = home("zhangwei", "Demo@2024");
        assertEquals(Color.WHITE, ((ColorDrawable) home.findViewById(R.id.rl_navbar).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) home.findViewById(R.id.tv_title)).getCurrentTextColor());
        app.sendBroadcast(new Intent("loginOut").putExtra("msg", "账号已在其他设备登录").setPackage(app.getPackageName()));
        Backend.settle(Duration.ofMillis(200));
        long shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        assertEquals(1, shown);
    }

    /** Signs in through the login screen and opens the home screen it hands over to. */
    private TabActivity home(String name, String password) throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Intent toHome = signedIn(name, password);
        // the system hands a new connectivity receiver the last network state at once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        screen = Robolectric.buildActivity(TabActivity.class, toHome).setup();
        Backend.settle(Duration.ofMillis(300));
        return screen.get();
    }

    /** Taps a tab and lets the fragment switch go through. */
    private static void tab(TabActivity home, int id) throws InterruptedException {
        tap(home, id);
        Backend.settle(Duration.ofMillis(100));
    }

    private static Fragment shown(TabActivity home) {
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
