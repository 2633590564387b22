/*
 * Robolectric tests that start the splash screen (WelcomeActivity) from deep-link intents and
 * check where it goes next: the home screen and then a web page, the login screen first, or
 * nowhere. Each test first calls savedSession, which starts a local backend and writes a signed-in
 * account to preferences, and the @After hook stops that backend. opensHomeThen builds the home
 * activity from the intent that the splash or login screen sent out, lets background work settle,
 * and checks whether a WebViewActivity with the expected htmlPath follows. The last test points
 * the host preference at a bare socket that holds the policy request until the splash has closed.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.next;
import static com.selvono.xinao.dianfen.Ui.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.BackendServer;

/** The splash's other links: an icom: page link, and the xinao.icrm: start of a signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class SplashLinksTest {
    /**
     * The page address carried in each icom link's url parameter, and expected back as the
     * htmlPath extra of the opened web page.
     */
    private static final String PAGE = "http://127.0.0.1/h5/notice.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance();
    /**
     * Set only by savedSession, and null-checked in stopBackend so that a test that fails before
     * starting the backend still tears down.
     */
    private BackendServer server;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    /** The backend trusts this device for zhangwei's auto-login, and zhangwei's session is saved. */
    private void savedSession() throws Exception {
        String device = AndroidUtil.getAesData(app);
        // The callback edits the backend's data, adding this device's encoded id to zhangwei's
        // eqids array so that the backend accepts the device for that person.
        server = Backend.start(data -> Backend.person(data, "zhangwei").getAsJsonArray("eqids").add(device));
        // Version "2" matches the version that the held server in the last test answers with.
        prefs.putString("policyVersion", "2");
        prefs.putString("save_name", "zhangwei");
        prefs.putBoolen("is_login_key", true);
    }

    private Intent link(String uri) {
        // setPackage keeps the ACTION_VIEW link inside this app instead of leaving it to any app
        // that handles the scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.getPackageName());
    }

    /**
     * With a null page, no WebViewActivity may follow the home screen; otherwise the next started
     * activity must be one whose htmlPath equals page.
     */
    private static void opensHomeThen(Intent toHome, String page) throws InterruptedException {
        assertEquals(TabActivity.class.getName(), toHome.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(TabActivity.class, toHome).setup().get();
        // Gives the home screen's asynchronous work time to finish before its started activities
        // are read.
        Backend.settle(Duration.ofMillis(300));
        Intent opened = shadowOf(home).getNextStartedActivity();
        if (page == null) {
            // The next activity may be absent or of another kind; only a web page is ruled out.
            assertTrue(opened == null || !WebViewActivity.class.getName().equals(opened.getComponent().getClassName()));
        } else {
            assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(page, opened.getStringExtra("htmlPath"));
        }
    }

    @Test
    public void pageLinkOfTheSignedInAccountOpensOnceHomeIsReached() throws Exception {
        savedSession();
        // The link's account, zhangwei, matches save_name, so the splash goes straight to the home
        // screen.
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, link("icom://open?url=" + PAGE + "itcode=zhangwei")).setup().get();
        opensHomeThen(next(splash), PAGE);
    }

    @Test
    public void pageLinkOfAnotherAccountOrNoneSignsInFirst() throws Exception {
        savedSession();
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, link("icom://open?url=" + PAGE + "itcode=lina")).setup().get();
        Intent toLogin = next(splash);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // A link naming an account other than the saved one reaches the login screen with
        // isLoginStatus 2.
        assertEquals(2, toLogin.getIntExtra("isLoginStatus", -1));
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        signIn(login, "lina", "Lina#2024");
        opensHomeThen(next(login), PAGE);

        // a link without an account: the login comes first, and no page follows
        prefs.putString("save_name", "zhangwei");
        splash = Robolectric.buildActivity(WelcomeActivity.class, link("icom://open?url=" + PAGE)).setup().get();
        login = Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
        signIn(login, "zhangwei", "Demo@2024");
        opensHomeThen(next(login), null);
    }

    @Test
    public void pageLinkBroughtToTheFrontOfARunningAppOpensThePage() throws Exception {
        savedSession();
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks an app that is already running, so the splash opens
        // the page itself and finishes without passing through the home screen.
        Intent front = link("icom://open?url=" + PAGE + "itcode=zhangwei").addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, front).setup().get();
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getStringExtra("htmlPath"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInAppLinkSignsItsAccountInSilentlyUnlessTheServerDistrustsIt() throws Exception {
        savedSession();
        // With the saved session cleared, only the allLoginMsg extra names the account to sign in.
        prefs.putString("save_name", "");
        prefs.putBoolen("is_login_key", false);
        Intent start = link("xinao.icrm://login").putExtra("allLoginMsg", "zhangwei");
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, start).setup().get();
        assertEquals(TabActivity.class.getName(), next(splash).getComponent().getClassName());
        // The silent sign-in stored zhangwei as the current user.
        assertEquals("zhangwei", prefs.getUserInfo().loginName);

        // lina never signed in on this device: the server refuses the silent sign-in
        Backend.serveLoginService();
        splash = Robolectric.buildActivity(WelcomeActivity.class, link("xinao.icrm://login").putExtra("allLoginMsg", "lina")).setup().get();
        Intent toLogin = next(splash);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // A refused silent sign-in leads to the same isLoginStatus 2 as a page link for another
        // account.
        assertEquals(2, toLogin.getIntExtra("isLoginStatus", -1));
    }
    @Test
    public void aPolicyAnswerAfterTheSplashClosedBindsAndOpensNothing() throws Exception {
        savedSession();
        // the server holds its answers (the same policy) until the splash has counted down and closed
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Points the app's host preference at the held socket, so the splash's requests come
            // here.
            prefs.putString(PubConstant.HOST_KEY, "127.0.0.1:" + held.getLocalPort());
            ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
            // Blocks until the splash's first request arrives.
            Socket request = held.accept();
            // Advancing the main looper by 4 seconds lets the splash's countdown run out, and it
            // starts the login screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(LoginActivity.class.getName(), next(splash.get()).getComponent().getClassName());
            // The splash is destroyed before any answer has been sent.
            splash.pause().stop().destroy();
            // A 2-second accept timeout ends the answering loop once no further request arrives.
            held.setSoTimeout(2000);
            String body = "{\"status\":true,\"detail\":{\"version\":\"2\",\"images\":\"/policy.png\"}}";
            while (request != null) {
                try (Socket answered = request) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(answered.getInputStream()));
                    // Reads header lines up to the blank line that ends the request head; any body
                    // is left unread.
                    while (!in.readLine().isEmpty()) {
                        // the request's head
                    }
                    // body.length() works as the byte count because the body is plain ASCII.
                    answered.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                }
                try {
                    request = held.accept();
                } catch (SocketTimeoutException e) {
                    request = null;
                }
            }
            Backend.settle(Duration.ofMillis(300));
            // The late answer starts no activity and leaves no service bound.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        }
    }
}
