package com.selvono.xinao.dianfen.js;

import static com.selvono.xinao.dianfen.Ui.*;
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
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.hjq.permissions.Permission;
import com.selvono.xinao.dianfen.activity.SettingActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.WorkWebViewActivity;
import com.selvono.xinao.dianfen.activity.fragment.MessageFragment;
import com.selvono.xinao.dianfen.activity.fragment.ProjectFragment;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * The web pages and their JavaScript bridge: each test plays the page's part, calling the objects the real hosts register
 * on their WebView, and reads back the javascript: URLs the host loads, and the intents, dialogs and requests that follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBridgeTest.PageWebView.class)
public class WebBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    /** Robolectric's WebView keeps only the last URL; the page's part needs every one the host loads. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
        ConstantConfig.isHomeIn = false;
    }

    @Test
    public void hostsLoadPagesWithTheSessionGoBackShowNoNetworkAndReload() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        String host = "127.0.0.1:" + server.getPort();
        String remote = "http://" + host + "/h5/visit/index.html";
        String local = "file://" + FilePathUtils.getDefaultUnzipFile() + "/visit/index.html";

        WebViewActivity web = host(WebViewActivity.class, local);
        assertEquals(local, page(web).getLastLoadedUrl());
        assertNotNull(page(web).getJavascriptInterface("kndfunc"));
        web = host(WebViewActivity.class, remote);
        assertEquals(remote, page(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("http://" + host + "/h5/visit/").contains("JSESSIONID="));
        // the back key asks the page first
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.onBackPressed();
        assertEquals(List.of("javascript:goBack()", "javascript:PpPageBack()"), tail(web, 2));
        assertFalse(web.isFinishing());

        // the network goes: the no-network page; it comes back: the page again
        network(false);
        assertTrue(shows(web.getWindow().getDecorView(), "当前网络不可用，点击重试"));
        network(true);
        assertEquals(List.of(remote), tail(web, 1));

        WorkWebViewActivity work = host(WorkWebViewActivity.class, remote, "pageName", "拜访记录");
        assertEquals("拜访记录", text(work, R.id.tv_title));
        assertEquals(remote, page(work).getLastLoadedUrl());
        work.findViewById(R.id.iv_back).performClick();
        assertTrue(work.isFinishing());
    }

    @Test
    public void homeTabSignsItsOwnOriginInAndRefreshesWhenASubPageAsks() throws Exception {
        server = Backend.start(null);
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        Backend.settle(Duration.ofMillis(200));
        WebView tab = tabPage(home, ProjectFragment.class);
        PageWebView page = Shadow.extract(tab);
        String own = "http://127.0.0.1:" + server.getPort() + "/h5/home_page/index.html";
        assertEquals(own, page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(tab, own + "#/todo");
        List<String> loaded = page.loaded.subList(page.loaded.size() - 2, page.loaded.size());
        assertEquals("javascript:afterLogin('zhangwei','Demo@2024')", loaded.get(0));
        assertTrue(loaded.get(1), loaded.get(1).startsWith("javascript:FitScreenForAndriod(") && !loaded.get(1).endsWith("()"));
        // another origin gets no account
        int before = page.loaded.size();
        page.getWebViewClient().onPageFinished(tab, "http://other.example/");
        assertEquals(1, page.loaded.size() - before);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:FitScreenForAndriod("));

        // a sub-page opened from the tab closes asking for a refresh of its module
        call(page, "kndfunc", "toUrl", "{\"type\":\"online\",\"url\":\"" + own + "\"}");
        Intent sub = next(home);
        assertEquals(own, sub.getStringExtra("htmlPath"));
        WebViewActivity subPage = Robolectric.buildActivity(WebViewActivity.class, sub).setup().get();
        call(page(subPage), "kndfunc", "goNative", "{\"isRefresh\":true,\"moduleName\":\"visit\"}");
        assertTrue(subPage.isFinishing());
        shadowOf(home).receiveResult(sub, shadowOf(subPage).getResultCode(), shadowOf(subPage).getResultIntent());
        Backend.settle(Duration.ofMillis(50));
        assertEquals("javascript:getRequestdata('visit');", page.getLastLoadedUrl());
    }

    @Test
    public void sessionAndDeviceFacts() throws Exception {
        server = Backend.start(null);
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        Backend.settle(Duration.ofMillis(200));
        // the message tab hands the saved account to its page
        home.findViewById(R.id.first_layout).performClick();
        Backend.settle(Duration.ofMillis(200));
        PageWebView messages = Shadow.extract(tabPage(home, MessageFragment.class));
        call(messages, "handler", "reloadLogin");
        assertEquals(List.of("javascript:afterLogin('zhangwei','Demo@2024')", "javascript:FitScreenForAndriod()"),
                messages.loaded.subList(messages.loaded.size() - 2, messages.loaded.size()));

        WebViewActivity web = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        PageWebView page = page(web);
        JsonObject user = JsonParser.parseString(answer(page, "kndfunc", "getLoginInfo", "{}", "KND.NativeCb.setLoginInfo")).getAsJsonObject();
        assertEquals("zhangwei", user.get("loginName").getAsString());
        assertEquals(AppContext.getInstance().getAppHost(), user.get("host").getAsString());
        assertEquals(AppContext.getInstance().getAppHost(), user.get("url").getAsString());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.replace(".", ""),
                answer(page, "kndfunc", "getVersionName", "{\"sCallback\":\"v\"}", "v"));
        assertEquals(app.getExternalCacheDir().getPath() + "/unZip/", answer(page, "kndfunc", "getExternalCacheDir", "{\"sCallback\":\"d\"}", "d"));
        PreferenceUtils.getInstance().putString("citys", "{\"userCity\":\"北京市\"}");
        assertEquals("{\"userCity\":\"北京市\"}", answer(page, "kndfunc", "getCurrentUserCity", "{\"sCallback\":\"c\"}", "c"));
        network(true);
        assertEquals("true", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"netstate\"}", "n"));
        assertEquals("WIFI", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"nettype\"}", "n"));
        assertEquals("true/WIFI", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\"}", "n"));
        network(false);
        assertEquals("false", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"netstate\"}", "n"));
        assertEquals("false/", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\"}", "n"));
    }

    @Test
    public void navigationCallsOpenTheirScreens() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        String remote = "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html";
        String unzip = FilePathUtils.getDefaultUnzipFile();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("htmlPath", remote).putExtra("id", 7).putExtra("arg", "42")).setup();
        WebViewActivity web = controller.get();
        PageWebView page = page(web);

        call(page, "kndfunc", "goMainPage");
        assertEquals(TabActivity.class.getName(), next(web).getComponent().getClassName());
        call(page, "kndfunc", "goToSetting");
        assertEquals(SettingActivity.class.getName(), next(web).getComponent().getClassName());
        call(page, "kndfunc", "toUrl", "{\"type\":\"local\",\"url\":\"/sdcard/visit/index.html\"}");
        assertEquals("file:///sdcard/visit/index.html", next(web).getStringExtra("htmlPath"));
        call(page, "kndfunc", "toUrl2", "{\"type\":\"local\",\"url\":\"visit/index.html\"}");
        assertEquals("file://" + app.getExternalCacheDir().getPath() + "/unZip/visit/index.html", next(web).getStringExtra("htmlPath"));
        call(page, "kndfunc", "openMoudle", "{\"path\":\"/visit/index.html\",\"arg\":\"43\",\"callBackRefresh\":\"reloadList\"}");
        Intent module = next(web);
        assertEquals("file://" + unzip + "/visit/index.html", module.getStringExtra("htmlPath"));
        assertEquals("43", module.getStringExtra("arg"));
        // back on the page, the page's refresh callback runs
        controller.pause().resume();
        assertEquals(List.of("javascript:reloadList();"), tail(web, 1));
        call(page, "kndfunc", "search", "1");
        assertEquals("file://" + unzip + "/pan-business/gasindex.html", next(web).getStringExtra("htmlPath"));
        call(page, "kndfunc", "searchfromJsIndexAndUrl", 0, "{}");
        assertEquals("file://" + unzip + "/pan-clue-manager/gasindex.html", next(web).getStringExtra("htmlPath"));

        call(page, "kndfunc", "openThirdParty", "{\"url\":\"" + remote + "\",\"pageName\":\"拜访记录\",\"record_duration\":true}");
        Intent third = next(web);
        assertEquals(WorkWebViewActivity.class.getName(), third.getComponent().getClassName());
        assertEquals(remote, third.getStringExtra("htmlPath"));
        assertEquals("拜访记录", third.getStringExtra("pageName"));
        assertTrue(third.getBooleanExtra("recordDuration", false));
        call(page, "kndfunc", "openThirdParty", "{\"url\":\"http://portal.example/x\"}");
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/x")).toUri(0), next(web).toUri(0));

        // other apps by scheme: installed, then missing
        String jump = "{\"sCallback\":\"ok\",\"Android\":{\"scheme\":\"crm\",\"host\":\"open\",\"param\":\"a=1\",\"downloadUrl\":\"" + remote + "\"}}";
        assertEquals("{}", answer(page, "kndfunc", "jumpOtherApp", jump, "ok"));
        assertEquals("crm://open?a=1", next(web).getDataString());
        String ecity = "{\"projectCode\":\"P9\",\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
        assertEquals("{}", answer(page, "kndfunc", "openEcityEnn", ecity, "ok"));
        assertEquals("ecityEnn://ecityEnn/externApp?packageName=" + app.getPackageName() + "&itcode=zhangwei&password=&projectCode=P9",
                next(web).getDataString());
        shadowOf(app).checkActivities(true);
        call(page, "kndfunc", "jumpOtherApp", jump);
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());
        assertEquals(remote, next(web).getStringExtra("htmlPath"));
        assertEquals("{\"status\":\"error\",\"msg\":\"应用未安装\"}", answer(page, "kndfunc", "openEcityEnn", ecity, "no"));
        shadowOf(app).checkActivities(false);

        // the page's own facts: the push's event, else the argument (the last module opened hands on its own), else the id
        assertEquals("43", answer(page, "kndfunc", "gotoDetailPermission", null, "ft.enn.goToDetail"));
        DataCache.getInstance().put("EVENTID", "99");
        assertEquals("99", answer(page, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));
        assertEquals("43", answer(page, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));
        PageWebView byId = page(Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("htmlPath", remote).putExtra("id", 7)).setup().get());
        assertEquals("7", answer(byId, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));

        // the app's update downloads under a notification; a missing package takes it away with the code's message
        shadowOf(app).grantPermissions(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        call(page, "kndfunc", "otaApp", "{\"url\":\"http://127.0.0.1:" + server.getPort() + "/uf/app/none.apk\",\"appname\":\"icrm\",\"version\":\"1.0.1\"}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Backend.await("the failed download", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(notifications.getNotificationChannel("tip"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // leaving: back to the desktop closes this host; the other host goes to the launcher
        call(page, "kndfunc", "backToDeskTop");
        assertTrue(web.isFinishing());
        WorkWebViewActivity work = host(WorkWebViewActivity.class, remote);
        call(page(work), "kndfunc", "backToDeskTop");
        assertTrue(next(work).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(work.isFinishing());
        call(page(work), "kndfunc", "goBack");
        assertTrue(work.isFinishing());
        work = host(WorkWebViewActivity.class, remote);
        call(page(work), "kndfunc", "goNative");
        assertTrue(work.isFinishing());
    }

    private static <T extends Activity> T host(Class<T> type, String page, String... extras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("htmlPath", page);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.settle(Duration.ofMillis(50));
        return activity;
    }

    /** The page calls a method of a bridge object by name, as the WebView's bridge does. */
    private static void call(PageWebView page, String object, String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface(object);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                Backend.settle(Duration.ofMillis(50));
                return;
            }
        }
        throw new AssertionError(object + "." + method);
    }

    /** Calls the bridge and reads the argument of the page's callback it loads, unescaped as the page's script sees it. */
    private static String answer(PageWebView page, String object, String method, String json, String callback) throws Exception {
        int before = page.loaded.size();
        call(page, object, method, json == null ? new Object[0] : new Object[]{json});
        for (String url : page.loaded.subList(before, page.loaded.size())) {
            String prefix = "javascript:" + callback + "(";
            if (url.startsWith(prefix)) {
                String arg = url.substring(prefix.length(), url.lastIndexOf(')'));
                return arg.isEmpty() ? "" : arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
            }
        }
        throw new AssertionError("no " + callback + " in " + page.loaded.subList(before, page.loaded.size()));
    }

    private static WebView tabPage(TabActivity home, Class<? extends Fragment> tab) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    private static PageWebView page(Activity host) {
        return Shadow.extract(host.findViewById(R.id.webview));
    }

    private static List<String> tail(Activity host, int n) throws InterruptedException {
        Backend.settle(Duration.ofMillis(50));
        List<String> loaded = page(host).loaded;
        return loaded.subList(Math.max(0, loaded.size() - n), loaded.size());
    }

    private void network(boolean on) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.settle(Duration.ofMillis(50));
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
