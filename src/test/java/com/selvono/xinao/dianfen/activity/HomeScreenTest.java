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
import android.view.View;

import androidx.fragment.app.Fragment;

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

import java.time.Duration;

import server.BackendServer;

/** The home screen after sign-in, against the backend stand-in: its tabs, the workbench, the "My" tab and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance();
    private BackendServer server;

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

    /** Signs in through the login screen and opens the home screen it hands over to. */
    private TabActivity home(String name, String password) throws Exception {
        Intent toHome = signedIn(name, password);
        TabActivity home = Robolectric.buildActivity(TabActivity.class, toHome).setup().get();
        Backend.settle(Duration.ofMillis(300));
        return home;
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
