/*
 * Drives the app's web hosts under Robolectric by invoking their JavaScript bridge objects
 * directly and checking what the hosts do in return. Each test starts a local BackendServer,
 * usually signs an account in, and then builds a host activity whose intent carries the page URL
 * as "htmlPath". The PageWebView shadow records every URL a WebView loads, so answers written back
 * as javascript: calls can be read in order. The helpers call, answer and awaitAnswer find a
 * bridge method by reflection, invoke it, and then pull the callback's argument out of the loads
 * that followed. The @After method stops the server and resets a static flag, so no backend or
 * home state carries over to the next test.
 */
package com.selvono.xinao.dianfen.js;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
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
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.openattach.FileDisplayActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    /**
     * Shared by every test for broadcasts, granted permissions, system services and package facts;
     * Robolectric creates a fresh application for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test through Backend.start and stopped in stopBackend; it stays null if a test
     * fails before the server starts.
     */
    private BackendServer server;

    /** Robolectric's WebView keeps only the last URL; the page's part needs every one the host loads. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Grows for the whole life of one WebView and is never cleared, so callers compare sizes
         * taken before and after a call, or read only the tail. Each WebView has its own shadow,
         * so every host's page keeps a separate list.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the URL before delegating, so javascript: callbacks are kept even when a
            // later load replaces the last URL.
            loaded.add(url);
            // The superclass still tracks the last URL, which keeps getLastLoadedUrl usable
            // alongside the full list.
            super.loadUrl(url);
        }
    }

    @After
    public void stopBackend() {
        // Guards the case where Backend.start threw and the field was never assigned.
        if (server != null) {
            server.stop();
        }
        // ConstantConfig.isHomeIn is static and outlives the activity, so it is put back to false
        // before the next test runs in the same JVM.
        ConstantConfig.isHomeIn = false;
    }

    @Test
    public void hostsLoadPagesWithTheSessionGoBackShowNoNetworkAndReload() throws Exception {
        // The server's port goes into every remote page URL, so pages load from this backend
        // instead of a fixed host.
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        String host = "127.0.0.1:" + server.getPort();
        String remote = "http://" + host + "/h5/visit/index.html";
        String local = "file://" + FilePathUtils.getDefaultUnzipFile() + "/visit/index.html";

        // A local page still gets the "kndfunc" bridge, so local and remote pages share the same
        // bridge calls.
        WebViewActivity web = host(WebViewActivity.class, local);
        assertEquals(local, page(web).getLastLoadedUrl());
        assertNotNull(page(web).getJavascriptInterface("kndfunc"));
        // a new host is handed the network state at once, and loads its page only once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        web = host(WebViewActivity.class, remote);
        assertEquals(List.of(remote), page(web).loaded);
        // The cookie is looked up by the page's directory URL, so it must be set for that host and
        // path before the page loads.
        assertTrue(CookieManager.getInstance().getCookie("http://" + host + "/h5/visit/").contains("JSESSIONID="));
        // the back key asks the page first
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.onBackPressed();
        assertEquals(List.of("javascript:goBack()", "javascript:PpPageBack()"), tail(web, 2));
        assertFalse(web.isFinishing());

        // the network goes: the no-network page; it comes back: the page again
        network(false);
        View noNetwork = shown(web.getWindow().getDecorView(), "当前网络不可用，点击重试");
        // Retrying while still offline only shows a toast and loads nothing.
        noNetwork.performClick();
        assertEquals("当前网络不可用，请检查您的网络设置", ShadowToast.getTextOfLatestToast());
        // Once a connected network is broadcast, the host reloads its original remote URL, which
        // is the single newest load.
        network(true);
        assertEquals(List.of(remote), tail(web, 1));
        // another network while connected keeps the page as it is
        int loads = page(web).loaded.size();
        network(true);
        assertEquals(loads, page(web).loaded.size());

        // The extra pairs name and value, so "pageName" becomes the work host's title text.
        WorkWebViewActivity work = host(WorkWebViewActivity.class, remote, "pageName", "拜访记录");
        assertEquals("拜访记录", text(work, R.id.tv_title));
        assertEquals(List.of(remote), page(work).loaded);
        // a document link opens the viewer and the page stays
        assertTrue(page(work).getWebViewClient().shouldOverrideUrlLoading(work.findViewById(R.id.webview), "http://" + host + "/files/plan.pdf"));
        assertEquals(FileDisplayActivity.class.getName(), next(work).getComponent().getClassName());
        work.findViewById(R.id.iv_back).performClick();
        assertTrue(work.isFinishing());
    }

    @Test
    public void homeTabSignsItsOwnOriginInAndRefreshesWhenASubPageAsks() throws Exception {
        server = Backend.start(null);
        // The intent that signedIn returns is the one that starts the home screen; setup runs the
        // full create, start and resume cycle.
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        // The tab fragments create their pages and contact the backend after setup, so the wait
        // lets those loads finish before the first tab is read.
        Backend.settle(Duration.ofMillis(200));
        WebView tab = tabPage(home, ProjectFragment.class);
        PageWebView page = Shadow.extract(tab);
        String own = "http://127.0.0.1:" + server.getPort() + "/h5/home_page/index.html";
        assertEquals(own, page.getLastLoadedUrl());
        // The finished URL carries a fragment after the home page's own address, which still
        // counts as its own origin. It therefore gets the account call and then a fit call with a
        // non-empty argument list.
        page.getWebViewClient().onPageFinished(tab, own + "#/todo");
        List<String> loaded = page.loaded.subList(page.loaded.size() - 2, page.loaded.size());
        assertEquals("javascript:afterLogin('zhangwei','Demo@2024')", loaded.get(0));
        assertTrue(loaded.get(1), loaded.get(1).startsWith("javascript:FitScreenForAndriod(") && !loaded.get(1).endsWith("()"));
        // another origin gets no account
        int before = page.loaded.size();
        // For a foreign URL exactly one load follows, the fit call, so no credentials reach that
        // page.
        page.getWebViewClient().onPageFinished(tab, "http://other.example/");
        assertEquals(1, page.loaded.size() - before);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:FitScreenForAndriod("));

        // a sub-page opened from the tab closes asking for a refresh of its module
        call(page, "kndfunc", "toUrl", "{\"type\":\"online\",\"url\":\"" + own + "\"}");
        Intent sub = next(home);
        assertEquals(own, sub.getStringExtra("htmlPath"));
        WebViewActivity subPage = Robolectric.buildActivity(WebViewActivity.class, sub).setup().get();
        // goNative with isRefresh closes the sub-page and sets a result naming the module to
        // refresh.
        call(page(subPage), "kndfunc", "goNative", "{\"isRefresh\":true,\"moduleName\":\"visit\"}");
        assertTrue(subPage.isFinishing());
        // Robolectric does not hand activity results back on its own, so the sub-page's code and
        // intent are passed to the home by hand; the home then asks its page to reload that
        // module's data.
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
        WebView messageView = tabPage(home, MessageFragment.class);
        PageWebView messages = Shadow.extract(messageView);
        // Reporting the page's first URL as started lets the fragment treat it as the current page
        // before the "handler" bridge is asked to resend the login.
        messages.getWebViewClient().onPageStarted(messageView, messages.loaded.get(0), null);
        call(messages, "handler", "reloadLogin");
        // Unlike the project tab's fit call, this one has an empty argument list.
        assertEquals(List.of("javascript:afterLogin('zhangwei','Demo@2024')", "javascript:FitScreenForAndriod()"),
                messages.loaded.subList(messages.loaded.size() - 2, messages.loaded.size()));
        // a page of another origin gets no account
        messages.getWebViewClient().onPageStarted(messageView, "http://other.example/", null);
        call(messages, "handler", "reloadLogin");
        // Only the position of the fit call is checked here, rather than an exact pair of loads as
        // for the home origin.
        assertEquals("javascript:FitScreenForAndriod()", messages.loaded.get(messages.loaded.size() - 2));

        WebViewActivity web = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        PageWebView page = page(web);
        // The callback name is fixed by the host here rather than taken from the request, and its
        // argument is a JSON object with the login name and the app host, given twice.
        JsonObject user = JsonParser.parseString(answer(page, "kndfunc", "getLoginInfo", "{}", "KND.NativeCb.setLoginInfo")).getAsJsonObject();
        assertEquals("zhangwei", user.get("loginName").getAsString());
        assertEquals(AppContext.getInstance().getAppHost(), user.get("host").getAsString());
        assertEquals(AppContext.getInstance().getAppHost(), user.get("url").getAsString());
        // The page gets the version name with its dots removed; for example, "1.2.3" becomes
        // "123".
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.replace(".", ""),
                answer(page, "kndfunc", "getVersionName", "{\"sCallback\":\"v\"}", "v"));
        // The answer is the external cache path with "/unZip/" added, the same folder that toUrl2
        // uses below for relative paths.
        assertEquals(app.getExternalCacheDir().getPath() + "/unZip/", answer(page, "kndfunc", "getExternalCacheDir", "{\"sCallback\":\"d\"}", "d"));
        PreferenceUtils.getInstance().putString("citys", "{\"userCity\":\"北京市\"}");
        // The stored "citys" preference is handed back to the page as it was stored.
        assertEquals("{\"userCity\":\"北京市\"}", answer(page, "kndfunc", "getCurrentUserCity", "{\"sCallback\":\"c\"}", "c"));
        network(true);
        // With type "netstate" the answer is only the state, with "nettype" only the type name,
        // and with no type both joined by a slash.
        assertEquals("true", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"netstate\"}", "n"));
        assertEquals("WIFI", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"nettype\"}", "n"));
        assertEquals("true/WIFI", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\"}", "n"));
        network(false);
        assertEquals("false", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\",\"type\":\"netstate\"}", "n"));
        // With no active network the type part is empty, which leaves "false/" with nothing after
        // the slash.
        assertEquals("false/", answer(page, "kndfunc", "checkNetwork", "{\"sCallback\":\"n\"}", "n"));
    }

    @Test
    public void navigationCallsOpenTheirScreens() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        String remote = "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html";
        String unzip = FilePathUtils.getDefaultUnzipFile();
        // The controller is kept so that pause and resume can bring the page back later. "id" goes
        // in as an int and "arg" as a string; both are read back through invokeJs further down.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("htmlPath", remote).putExtra("id", 7).putExtra("arg", "42")).setup();
        WebViewActivity web = controller.get();
        PageWebView page = page(web);

        // Each navigation call starts an activity, and every started intent is taken in turn and
        // checked before the next call.
        call(page, "kndfunc", "goMainPage");
        assertEquals(TabActivity.class.getName(), next(web).getComponent().getClassName());
        call(page, "kndfunc", "goToSetting");
        assertEquals(SettingActivity.class.getName(), next(web).getComponent().getClassName());
        call(page, "kndfunc", "toUrl", "{\"type\":\"local\",\"url\":\"/sdcard/visit/index.html\"}");
        assertEquals("file:///sdcard/visit/index.html", next(web).getStringExtra("htmlPath"));
        call(page, "kndfunc", "toUrl2", "{\"type\":\"local\",\"url\":\"visit/index.html\"}");
        assertEquals("file://" + app.getExternalCacheDir().getPath() + "/unZip/visit/index.html", next(web).getStringExtra("htmlPath"));
        // openMoudle resolves the path under the default unzip folder, passes "arg" on to the new
        // page, and remembers the refresh callback for when this page returns.
        call(page, "kndfunc", "openMoudle", "{\"path\":\"/visit/index.html\",\"arg\":\"43\",\"callBackRefresh\":\"reloadList\"}");
        Intent module = next(web);
        assertEquals("file://" + unzip + "/visit/index.html", module.getStringExtra("htmlPath"));
        assertEquals("43", module.getStringExtra("arg"));
        // back on the page, the page's refresh callback runs
        controller.pause().resume();
        assertEquals(List.of("javascript:reloadList();"), tail(web, 1));
        call(page, "kndfunc", "search", "1");
        // A search of type "1" opens the gas business index page from the unzipped modules.
        assertEquals("file://" + unzip + "/pan-business/gasindex.html", next(web).getStringExtra("htmlPath"));

        // A URL on the backend opens the work host with its page name and with the duration flag
        // turned into the boolean extra "recordDuration".
        call(page, "kndfunc", "openThirdParty", "{\"url\":\"" + remote + "\",\"pageName\":\"拜访记录\",\"record_duration\":true}");
        Intent third = next(web);
        assertEquals(WorkWebViewActivity.class.getName(), third.getComponent().getClassName());
        assertEquals(remote, third.getStringExtra("htmlPath"));
        assertEquals("拜访记录", third.getStringExtra("pageName"));
        assertTrue(third.getBooleanExtra("recordDuration", false));
        call(page, "kndfunc", "openThirdParty", "{\"url\":\"http://portal.example/x\"}");
        // The portal URL instead goes to a plain VIEW intent. toUri(0) turns both intents into
        // strings, so action, data and extras are all compared at once.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/x")).toUri(0), next(web).toUri(0));

        // other apps by scheme: installed, then missing
        String jump = "{\"sCallback\":\"ok\",\"Android\":{\"scheme\":\"crm\",\"host\":\"open\",\"param\":\"a=1\",\"downloadUrl\":\"" + remote + "\"}}";
        assertEquals("{}", answer(page, "kndfunc", "jumpOtherApp", jump, "ok"));
        assertEquals("crm://open?a=1", next(web).getDataString());
        String ecity = "{\"projectCode\":\"P9\",\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
        assertEquals("{}", answer(page, "kndfunc", "openEcityEnn", ecity, "ok"));
        // The built URI carries this app's package name, the signed-in login as itcode, an empty
        // password and the project code from the request.
        assertEquals("ecityEnn://ecityEnn/externApp?packageName=" + app.getPackageName() + "&itcode=zhangwei&password=&projectCode=P9",
                next(web).getDataString());
        // With activity checking on, Robolectric resolves only activities that are really
        // installed, so the other app counts as missing until checking is switched off again.
        shadowOf(app).checkActivities(true);
        call(page, "kndfunc", "jumpOtherApp", jump);
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());
        // A missing app shows a toast and opens the download URL in a web host instead.
        assertEquals(remote, next(web).getStringExtra("htmlPath"));
        // When the app is missing, openEcityEnn calls the failure callback with a status and
        // message object.
        assertEquals("{\"status\":\"error\",\"msg\":\"应用未安装\"}", answer(page, "kndfunc", "openEcityEnn", ecity, "no"));
        shadowOf(app).checkActivities(false);

        // the page's own facts: the push's event, else the argument (the last module opened hands on its own), else the id
        assertEquals("43", answer(page, "kndfunc", "gotoDetailPermission", null, "ft.enn.goToDetail"));
        DataCache.getInstance().put("EVENTID", "99");
        // The cached event id is answered once; the next call falls back to the argument again, so
        // the cached event is not answered a second time.
        assertEquals("99", answer(page, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));
        assertEquals("43", answer(page, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));
        // A host given only "id" answers with that int as the string "7".
        PageWebView byId = page(Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("htmlPath", remote).putExtra("id", 7)).setup().get());
        assertEquals("7", answer(byId, "kndfunc", "invokeJs", "{\"sCallback\":\"ev\"}", "ev"));

        // the app's update downloads under a notification; a missing package takes it away with the code's message
        shadowOf(app).grantPermissions(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        // The APK path does not exist on the backend, so the download fails.
        call(page, "kndfunc", "otaApp", "{\"url\":\"http://127.0.0.1:" + server.getPort() + "/uf/app/none.apk\",\"appname\":\"icrm\",\"version\":\"1.0.1\"}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The failure toast is awaited because the download runs off the main thread.
        Backend.await("the failed download", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // The "tip" channel exists even though the download failed, while no notification is left
        // showing afterwards.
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
        // A fresh work host is needed because the previous one is already finishing after goBack.
        work = host(WorkWebViewActivity.class, remote);
        // goNative with no arguments still closes the work host.
        call(page(work), "kndfunc", "goNative");
        assertTrue(work.isFinishing());
    }

    @Test
    public void requestsThroughTheAppReachTheBackendWithTheSession() throws Exception {
        server = Backend.start(null);
        signedIn("zhangwei", "Demo@2024");
        String api = "http://127.0.0.1:" + server.getPort() + "/api/v1/contacts/search";
        PageWebView page = page(host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html"));
        // Each row holds the request method, the "datas" object and the login name of the single
        // match expected. The third row also sets a JSON content type inside "datas".
        String[][] asks = {{"post", "{\"name\":\"zhang\"}", "zhangwei"}, {"get", "{\"name\":\"lina\"}", "lina"},
                {"post", "{\"name\":\"wangq\",\"contentType\":\"application/json;charset=UTF-8\"}", "wangqiang"}};
        for (String[] ask : asks) {
            // reqURL, reqType and the success and failure callback names are put around each row's
            // data to form the request the page would send.
            String json = "{\"reqURL\":\"" + api + "\",\"reqType\":\"" + ask[0] + "\",\"datas\":" + ask[1]
                    + ",\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
            // The proxy answers asynchronously after the HTTP round trip, so awaitAnswer waits for
            // the success callback.
            JsonObject found = JsonParser.parseString(awaitAnswer(page, "reqInterfaceProxy", json, "ok")).getAsJsonObject();
            // The method name is used as the assertion message, so a failure shows which row
            // broke.
            assertEquals(ask[0], 1, found.getAsJsonArray("list").size());
            assertEquals(ask[2], found.getAsJsonArray("list").get(0).getAsJsonObject().get("loginName").getAsString());
        }
        // a path the server does not have: the code's error object
        String missing = "{\"reqURL\":\"" + api + "/none\",\"reqType\":\"post\",\"datas\":{},\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
        JsonObject error = JsonParser.parseString(awaitAnswer(page, "reqInterfaceProxy", missing, "no")).getAsJsonObject();
        assertEquals("error", error.get("status").getAsString());
        assertFalse(error.get("msg").getAsString().isEmpty());
    }

    @Test
    public void homeSearchOpensTheModuleWhoseRequestsGoToTheHomeSearch() throws Exception {
        // The backend is seeded with three home-search rows, all with stat "2"; their gsh and myh
        // figures later make up the summary totals.
        server = Backend.start(data -> data.add("homeSearch", JsonParser.parseString("{\"business_search_list\":["
                + "{\"name\":\"望京科技园供气\",\"city\":\"北京\",\"stat\":\"2\",\"gsh\":\"1200\",\"myh\":\"0\"},"
                + "{\"name\":\"通州小区煤改气\",\"city\":\"北京\",\"stat\":\"2\",\"gsh\":\"0\",\"myh\":\"860\"},"
                + "{\"name\":\"廊坊科技园\",\"city\":\"廊坊\",\"stat\":\"2\",\"gsh\":\"3000\",\"myh\":\"0\"}]}")));
        signedIn("zhangwei", "Demo@2024");
        // as in a new process, the addresses follow the host setting
        ConstantConfig.url = AppContext.getInstance().getAppHost() + "/";
        ConstantConfig.loginUrl = AppContext.getInstance().getAppHost() + "/selvono_xsimple/login";
        WebViewActivity home = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/home_page/index.html");
        // The bridge method takes an int and a JSON string, which call passes through as they are;
        // it saves the city and name and opens the gas business index.
        call(page(home), "kndfunc", "searchfromJsIndexAndUrl", 1, "{\"city\":\"北京\",\"name\":\"\"}");
        Intent module = next(home);
        assertEquals("file://" + FilePathUtils.getDefaultUnzipFile() + "/pan-business/gasindex.html", module.getStringExtra("htmlPath"));

        // the module's own list request (its state filter dropped) goes to the home search with the home's city
        WebViewActivity business = Robolectric.buildActivity(WebViewActivity.class, module).setup().get();
        PageWebView page = page(business);
        // The request points at port 1, which this backend does not serve, so an answer can only
        // come from the home search. The "stat" of "1" would match none of the seeded rows, so a
        // match shows the filter was dropped.
        String ask = "{\"reqURL\":\"http://127.0.0.1:1/api/v1/business/list\",\"reqType\":\"get\",\"datas\":{\"stat\":\"1\","
                + "\"name\":\"科技\"},\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
        JsonObject found = JsonParser.parseString(awaitAnswer(page, "reqInterfaceProxy", ask, "ok")).getAsJsonObject();
        // Of the three rows, only 望京科技园供气 is in the home's city and contains "科技". The other 北京
        // row lacks the name, and the 廊坊 row has the wrong city, so exactly one match comes back.
        assertEquals("", found.get("errorCode").getAsString());
        assertTrue(found.get("status").getAsBoolean());
        assertEquals(1, found.getAsJsonArray("list").size());
        assertEquals("望京科技园供气", found.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString());
        // The summary written into the page uses that single row: one record, gsh 1200 and myh 0.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().contains("总共搜索到1条符合条件的记录；</p ><p>工商户合计:1200方/日；民用户合计:0户"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneMessagesMailAndChat() throws Exception {
        server = Backend.start(null);
        WebViewActivity web = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        PageWebView page = page(web);
        // With the call permission granted, confirming the dialog places the call directly with
        // ACTION_CALL.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        call(page, "kndfunc", "openPhone", "{\"phoneNum\":\"10086\"}");
        // A single number goes straight to the confirm dialog, which shows the number in
        // tv_content.
        Dialog dialing = ShadowDialog.getLatestDialog();
        assertEquals("10086", ((TextView) dialing.findViewById(R.id.tv_content)).getText().toString());
        dialing.findViewById(R.id.tv_sure).performClick();
        Intent dial = next(web);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Numbers separated by commas first show a list to pick from; choosing item 1 picks the
        // second number, which then fills the confirm dialog.
        call(page, "kndfunc", "openPhone", "{\"phoneNum\":\"10086,10010\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("10010", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());

        call(page, "kndfunc", "opneMsg", "{\"to\":\"10086,10010\",\"message\":\"您好\"}");
        Intent sms = next(web);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The commas between recipients become semicolons in the smsto URI, and the text goes in
        // the "sms_body" extra.
        assertEquals("smsto:10086;10010", sms.getDataString());
        assertEquals("您好", sms.getStringExtra("sms_body"));

        // The attachment is sent as Base64 without line breaks; openEmail decodes it to a file
        // whose contents are read back unchanged below.
        String attachment = Base64.encodeToString("报价单".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        call(page, "kndfunc", "openEmail", "{\"recemail\":\"a@example.com\",\"emailtitle\":\"报价\",\"emailcontent\":\"见附件\","
                + "\"attachmentName\":\"quote.txt\",\"attachmentBase64\":\"" + attachment + "\"}");
        Intent chooser = next(web);
        // The mail intent is wrapped in a chooser, so its fields are read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("报价", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("见附件", mail.getStringExtra(Intent.EXTRA_TEXT));
        File sent = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("报价单", new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));

        call(page, "kndfunc", "iComeShare", "{\"appId\":\"crm\",\"shareType\":\"1\",\"text\":\"新线索\"}");
        Intent share = next(web);
        assertEquals("shareMsg://tochat", share.getDataString());
        assertEquals(List.of("1", "crm", "create", "新线索", "1"), List.of(share.getStringExtra("ActionType"), share.getStringExtra("appId"),
                share.getStringExtra("grouplist"), share.getStringExtra("text"), share.getStringExtra("shareType")));
        // Share type "3" sends a title and content instead of a text.
        call(page, "kndfunc", "iComeShare", "{\"appId\":\"crm\",\"shareType\":\"3\",\"title\":\"商机\",\"content\":\"望京\"}");
        share = next(web);
        assertEquals(List.of("商机", "望京"), List.of(share.getStringExtra("title"), share.getStringExtra("content")));
        // a picture of the screen
        call(page, "kndfunc", "iComeShare", "{\"appId\":\"crm\",\"shareType\":\"2\"}");
        byte[] shot = Base64.decode(next(web).getStringExtra("imageData"), Base64.DEFAULT);
        assertEquals(web.getWindow().getDecorView().getWidth(), BitmapFactory.decodeByteArray(shot, 0, shot.length).getWidth());
        String chat = "{\"sCallback\":\"ok\",\"fCallback\":\"no\"}";
        // Opening chat answers the success callback with an empty object and starts an intent with
        // ActionType "0".
        assertEquals("{}", answer(page, "kndfunc", "openIComeChat", chat, "ok"));
        assertEquals("0", next(web).getStringExtra("ActionType"));
        shadowOf(app).checkActivities(true);
        // With activity checking on, chat is not installed, so the page gets the error object and
        // a toast is shown.
        assertEquals("{\"status\":\"error\",\"msg\":\"应用未安装\"}", answer(page, "kndfunc", "openIComeChat", chat, "no"));
        assertEquals("您还没有安装iCome", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void screenCallsColourAlertFullScreenTabBarAndBadges() throws Exception {
        server = Backend.start(null);
        WorkWebViewActivity work = host(WorkWebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        // a colour as such, and URL-encoded
        call(page(work), "kndfunc", "setSystemBarColor", "{\"color\":\"#3a8bf7\"}");
        assertEquals(0xFF3A8BF7, ((ColorDrawable) work.findViewById(R.id.rl_navbar).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) work.findViewById(R.id.tv_title)).getCurrentTextColor());
        // "%23" is the URL-encoded "#", so the colour is decoded before parsing; a white bar then
        // gets a black title.
        call(page(work), "kndfunc", "setSystemBarColor", "{\"color\":\"%23FFFFFF\"}");
        assertEquals(Color.WHITE, ((ColorDrawable) work.findViewById(R.id.rl_navbar).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) work.findViewById(R.id.tv_title)).getCurrentTextColor());

        // The confirm and cancel fields name page functions; pressing a button loads the matching
        // one as a javascript call.
        call(page(work), "kndfunc", "showAlert", "{\"title\":\"提示\",\"content\":\"确定提交？\",\"cancelLab\":\"取消\","
                + "\"confirmLab\":\"确定\",\"confirm\":\"onYes\",\"cancel\":\"onNo\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定提交？", shadowOf(alert).getMessage());
        assertEquals("确定", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(alert);
        assertEquals(List.of("javascript:onYes();"), tail(work, 1));

        // the tabs: full screen, the tab bar, its message count
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        Backend.settle(Duration.ofMillis(200));
        PageWebView tab = Shadow.extract(tabPage(home, ProjectFragment.class));
        View bar = home.getBottomView();
        // In the tab host, full screen hides the bottom bar and leaving full screen shows it
        // again.
        call(tab, "kndfunc", "webviewFullScreen");
        assertEquals(View.GONE, bar.getVisibility());
        call(tab, "kndfunc", "webviewNotFullScreen");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The "hidden" flag sets the bottom bar's visibility directly, to GONE or VISIBLE.
        call(tab, "kndfunc", "evokeNativeDisplayBottomTabbar", "{\"hidden\":true}");
        assertEquals(View.GONE, bar.getVisibility());
        call(tab, "kndfunc", "evokeNativeDisplayBottomTabbar", "{\"hidden\":false}");
        assertEquals(View.VISIBLE, bar.getVisibility());
        TextView count = home.findViewById(R.id.tv_num);
        // The count is cleared first so that only the new fetch can set "3", which comes from the
        // backend asynchronously and is therefore awaited.
        count.setText("");
        call(tab, "kndfunc", "evokeNativeShowBottomTabbarMessageCount", "{}");
        Backend.await("the message count", () -> "3".equals(count.getText().toString()));

        // A "func" count is stored both in DataCache under its short code and in the fdatas table,
        // as the int 5.
        call(tab, "kndfunc", "countNews", "{\"type\":\"func\",\"shortCode\":\"visit\",\"news\":\"5\"}");
        assertEquals("5", DataCache.getInstance().get("visit"));
        try (Cursor row = DbOpenHelper.getInstance(app).getReadableDatabase().rawQuery("select newmsg from fdatas where key=?", new String[]{"visit"})) {
            assertTrue(row.moveToFirst());
            assertEquals(5, row.getInt(0));
        }
        // a count that is no number is refused, the stored one stays
        call(tab, "kndfunc", "countNews", "{\"type\":\"func\",\"shortCode\":\"visit\",\"news\":\"\"}");
        assertEquals(app.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());
        try (Cursor row = DbOpenHelper.getInstance(app).getReadableDatabase().rawQuery("select newmsg from fdatas where key=?", new String[]{"visit"})) {
            assertTrue(row.moveToFirst());
            assertEquals(5, row.getInt(0));
        }
    }

    @Test
    public void tabBarAndContactMessagesKeepTheirOwnCodes() throws Exception {
        server = Backend.start(null);
        // Both contact permissions are granted before the calls below.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        // the tab bar call in a page of its own opens no contact picker
        WebViewActivity web = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        // In a standalone web host the tab bar call does nothing that starts an activity.
        call(page(web), "kndfunc", "evokeNativeDisplayBottomTabbar", "{\"hidden\":true}");
        assertNull(shadowOf(web).getNextStartedActivity());
        // choosing a contact in a tab leaves its tab bar alone
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        Backend.settle(Duration.ofMillis(200));
        // chooseContact is called from the tab's page, and the bottom bar must still be visible
        // afterwards.
        call(Shadow.extract(tabPage(home, ProjectFragment.class)), "kndfunc", "chooseContact", "{\"sCallback\":\"picked\"}");
        assertEquals(View.VISIBLE, home.getBottomView().getVisibility());
    }

    @Test
    public void turnActionOpensTheUnzippedPage() throws Exception {
        server = Backend.start(null);
        WebViewActivity web = host(WebViewActivity.class, "http://127.0.0.1:" + server.getPort() + "/h5/visit/index.html");
        app.sendBroadcast(new Intent("turnaction").putExtra("truePath", "/visit/index.html"));
        Backend.settle(Duration.ofMillis(50));
        assertEquals(FilePathUtils.getDefaultUnzipFile() + "/visit/index.html", next(web).getStringExtra("htmlPath"));
    }

    private static <T extends Activity> T host(Class<T> type, String page, String... extras) throws InterruptedException {
        // Extras are read as name and value pairs; an odd count would run past the end of the
        // array.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("htmlPath", page);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The short wait lets work posted during setup, such as the first page load, finish before
        // the host is returned.
        Backend.settle(Duration.ofMillis(50));
        return activity;
    }

    /** The page calls a method of a bridge object by name, as the WebView's bridge does. */
    private static void call(PageWebView page, String object, String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface(object);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                // The bridge class or method may not be public, so access is forced before
                // invoking.
                m.setAccessible(true);
                m.invoke(bridge, args);
                // Work posted by the bridge to the main thread runs during this wait, so its loads
                // and intents are in place when the caller checks them.
                Backend.settle(Duration.ofMillis(50));
                return;
            }
        }
        // Reached when no method matches, naming the object and method that were asked for.
        throw new AssertionError(object + "." + method);
    }

    /** Calls the bridge and reads the argument of the page's callback it loads, unescaped as the page's script sees it. */
    private static String answer(PageWebView page, String object, String method, String json, String callback) throws Exception {
        // Only loads made after this size are searched, so older callbacks with the same name are
        // never matched.
        int before = page.loaded.size();
        // A null JSON calls the zero-argument form of the method.
        call(page, object, method, json == null ? new Object[0] : new Object[]{json});
        for (String url : page.loaded.subList(before, page.loaded.size())) {
            String prefix = "javascript:" + callback + "(";
            if (url.startsWith(prefix)) {
                // The argument runs from just after the opening parenthesis to the last closing
                // one. For example, javascript:v('123') gives '123'; the outer quote characters
                // are then removed and escaped quotes restored, leaving 123.
                String arg = url.substring(prefix.length(), url.lastIndexOf(')'));
                // A callback loaded with empty parentheses yields an empty string instead of
                // failing on the quote removal.
                return arg.isEmpty() ? "" : arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
            }
        }
        // If no matching callback was loaded, the error lists the loads this call did make.
        throw new AssertionError("no " + callback + " in " + page.loaded.subList(before, page.loaded.size()));
    }

    /** As answer, for a callback that follows a request. */
    private static String awaitAnswer(PageWebView page, String method, String json, String callback) throws Exception {
        // Records the count before the call, as answer does, so that only callbacks this request
        // triggers are searched.
        int before = page.loaded.size();
        call(page, "kndfunc", method, json);
        String prefix = "javascript:" + callback + "(";
        // Waits until a load starting with the callback prefix appears among the new loads, since
        // the request answers only after its network round trip.
        Backend.await(callback, () -> page.loaded.subList(before, page.loaded.size()).stream().anyMatch(u -> u.startsWith(prefix)));
        // Takes the first matching load, so an earlier callback of the same name made during this
        // call would be the one read.
        String url = page.loaded.subList(before, page.loaded.size()).stream().filter(u -> u.startsWith(prefix)).findFirst().get();
        String arg = url.substring(prefix.length(), url.lastIndexOf(')'));
        return arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
    }

    private static WebView tabPage(TabActivity home, Class<? extends Fragment> tab) {
        // Returns the WebView of the first attached fragment of the requested class; it fails with
        // that class's name if there is none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    private static PageWebView page(Activity host) {
        // Every host lays out its page under the id webview, so one lookup serves all host types.
        return Shadow.extract(host.findViewById(R.id.webview));
    }

    private static List<String> tail(Activity host, int n) throws InterruptedException {
        // Waits first so loads posted by the last action are included; fewer than n entries are
        // returned if fewer were loaded.
        Backend.settle(Duration.ofMillis(50));
        List<String> loaded = page(host).loaded;
        return loaded.subList(Math.max(0, loaded.size() - n), loaded.size());
    }

    private void network(boolean on) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi info object is built, and its type name is set directly so the page's
        // "nettype" answer reads "WIFI".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Off means no active network at all, rather than a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        // Hosts learn of the change only through this broadcast, and the wait lets their receivers
        // run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.settle(Duration.ofMillis(50));
    }

    /** The visible view showing the text. */
    private static View shown(View view, String text) {
        // An invisible view hides its whole subtree, so nothing beneath it can be returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the text's characters, whatever CharSequence type the TextView
        // holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched depth-first in order, and the first match is returned; null means
        // no visible view shows the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
