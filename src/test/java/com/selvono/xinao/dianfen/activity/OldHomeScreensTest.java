package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.icrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The screens nothing in the app starts: the old splashes, the disclaimer, and the old home screens. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newWelcomeOpensTheLoginAfterTwoSeconds() throws Exception {
        Activity splash = Robolectric.buildActivity(NewWelcome.class).setup().get();
        Backend.settle(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theSelvonoXinaoLinkOpensIcomeWelcomeWithItsLogin() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selvono.xinao://login")).putExtra("allLoginMsg", "zhangwei");
        assertEquals(IcomeWelcome.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(IcomeWelcome.class, link).setup();
        assertEquals("zhangwei", ShadowLog.getLogsForTag("ok==allLoginmsg").get(0).msg);
    }

    @Test
    public void theDisclaimerStoresAgreeOrDisagreeAndReturnsIt() throws Exception {
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        WebView page = protocol.findViewById(R.id.protocol_content);
        assertEquals("file:///android_asset/protocol.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = app.getAssets().open("protocol.htm")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("免责声明"));
        }
        // Back does not leave: one of the two buttons must be chosen
        assertTrue(protocol.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(protocol.isFinishing());
        protocol.findViewById(R.id.protocol_disagree).performClick();
        assertTrue(protocol.isFinishing());
        assertEquals(ProtocolActivity.NO_AGREE, shadowOf(protocol).getResultCode());

        protocol = Robolectric.buildActivity(ProtocolActivity.class).setup().get();
        assertFalse(protocol.isFinishing());
        protocol.findViewById(R.id.protocol_agree).performClick();
        assertEquals(ProtocolActivity.AGREE, shadowOf(protocol).getResultCode());
        assertEquals(ProtocolActivity.AGREE, protocol.getPreferences(0).getInt(ProtocolActivity.PROTOCOL, 0));
        // agreed once, it closes at once
        assertTrue(Robolectric.buildActivity(ProtocolActivity.class).setup().get().isFinishing());
    }
}
