/*
 * Runs LoginService's background login against an in-process HttpServer that answers the login and
 * user-info endpoints, then checks what the service sent and what it stored. The server handlers
 * record the eqid header and every user-info form into fields that the test thread reads
 * afterwards. The await helper pumps the main looper until the listener has been called. The test
 * binds the service and logs in a saved account, then decrypts the device sign. It checks
 * preferences, caches and the database, and finally checks that a listener set after the outcome
 * gets that outcome replayed, for both success and failure.
 */
package com.selvono.xinao.dianfen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The silent login of a saved account, through the bound LoginService, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
    /**
     * Bound to a free port on the loopback address; that port goes into preferences as the host
     * the service calls.
     */
    private HttpServer server;
    private Application app;
    /**
     * Filled on the server's handler threads and read on the test thread, hence the concurrent
     * list.
     */
    private final List<Map<String, String>> userInfoForms = new CopyOnWriteArrayList<>();
    /**
     * The eqid header of the latest login request; it is volatile because a server thread writes
     * it and the test thread reads it.
     */
    private volatile String eqid;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The test starts from a closed database, which is also the state stopServer leaves
        // behind.
        DbOpenHelper.getInstance(app).closeDB();
        // Port 0 asks the system for a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/login", ex -> {
            eqid = ex.getRequestHeaders().getFirst("eqid");
            Map<String, String> form = form(ex);
            // Only the login used below, with an empty password, succeeds; any other user gets
            // status false with an errorMessage, which the failure callback receives.
            reply(ex, "ann".equals(form.get("user")) && "".equals(form.get("password"))
                    ? "{\"status\":true}" : "{\"status\":false,\"errorMessage\":\"用户不存在\"}");
        });
        server.createContext("/api/getUserInfo", ex -> {
            userInfoForms.add(form(ex));
            // A user-info reply with two roles, one module holding one function, a scan switch and
            // an upgrade url; the assertions below find each of these in preferences, caches or
            // the database.
            reply(ex, "{\"status\":true,\"url\":\"/app/icrm.apk\",\"vf\":\"0\","
                    + "\"emp\":{\"id\":\"42\",\"loginName\":\"Ann\",\"userName\":\"安\",\"path\":\"1.2\",\"authOrgs\":[{\"name\":\"华北\"}]},"
                    + "\"roles\":[{\"code\":\"BUDGET\",\"roleName\":\"预算\"},{\"code\":\"SALE_MANAGER\",\"roleName\":\"销售经理\"}],"
                    + "\"modules\":[{\"k1\":\"add\",\"mid\":\"m1\",\"msid\":\"1\",\"mtitle\":\"销售\",\"funcs\":[{\"fid\":\"f1\",\"fsid\":\"1\","
                    + "\"title\":\"线索\",\"zip\":\"leads.zip\",\"zver\":\"3\",\"ver\":\"1\",\"status\":\"E\",\"key\":\"leads\"}]}],"
                    + "\"smodules\":[{\"mid\":\"m1\",\"msid\":\"1\",\"funcs\":[{\"fid\":\"f1\",\"fsid\":\"1\"}]}],"
                    + "\"appFuns\":{\"scan\":{\"on\":true}},\"userfuncs\":\"[]\"}");
        });
        server.start();
        // The service reads its host from this preference, so it must be set before any login
        // starts.
        PreferenceUtils.getInstance().putString(PubConstant.HOST_KEY, "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        DbOpenHelper.getInstance(app).closeDB();
    }

    /**
     * Parses a urlencoded body: it splits on &, then splits each pair on its first =, and decodes
     * both sides. A key without = maps to "", and an empty body yields a single entry with an
     * empty key.
     */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Declaring the exact length sends the body without chunking; closing the stream completes
        // the exchange.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls for up to 15 s and idles the main looper each round, so callbacks the service posted
     * there can run; a wait that stalls fails the timed out assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records what the service tells its listener. */
    static class Calls implements LoginService.LoginListener {
        /**
         * Each callback is kept as a string in arrival order, so whole sequences can be compared
         * as lists.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void requestLoginSuccess(String itcode) {
            calls.add("success:" + itcode);
        }

        @Override
        public void requestLoginFailure(String errorMessage) {
            calls.add("failure:" + errorMessage);
        }

        @Override
        public void dismissLoading() {
            calls.add("dismiss");
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundServiceLogsInTheSavedAccountAndReplaysTheResult() throws Exception {
        // The service is created through Robolectric and bound by calling onBind directly; the
        // returned binder hands out the service itself.
        LoginService created = Robolectric.buildService(LoginService.class).create().get();
        LoginService service = ((LoginService.LoginBinder) created.onBind(new Intent(app, LoginService.class))).getService();
        Calls splash = new Calls();
        service.setLoginListener(splash);

        // Starts the login of the saved account; the result arrives asynchronously, here as
        // success with an empty itcode.
        service.getCookie("ann");
        await(() -> splash.calls.contains("success:"));

        // the device sign the server reads: AES of "a<id>_<salt>" with the app's key and offset
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("<AES_SECRET_KEY>".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("<AES_OFFSET_16B>".getBytes(StandardCharsets.UTF_8)));
        // eqid arrives as Base64 text and is decoded before it is decrypted.
        String sign = new String(cipher.doFinal(Base64.decode(eqid, Base64.DEFAULT)), StandardCharsets.UTF_8);
        assertTrue(sign, sign.startsWith("a") && sign.endsWith("_<SIGN_SALT>"));

        // The first user-info form carries the login name, an empty module list, the soft key, and
        // as token the device id kept in preferences.
        Map<String, String> sent = userInfoForms.get(0);
        assertEquals("ann", sent.get("login"));
        assertEquals("[]", sent.get("modules"));
        assertEquals(PubConstant.SOFT_KEY, sent.get("key"));
        assertEquals(PreferenceUtils.getInstance().getString("devicesID", null), sent.get("token"));

        PreferenceUtils prefs = PreferenceUtils.getInstance();
        assertEquals("ann", prefs.getString("save_name", ""));
        assertEquals(4, prefs.getInt(ConstantConfig.ROLE_NAVIGATION, 0));
        assertTrue(prefs.getBoolean(ConstantConfig.ROLE_MANAGER, false));
        // The stored user info keeps the login name as it was sent, not the differently cased
        // loginName in the reply.
        assertEquals("ann", prefs.getUserInfo().loginName);
        assertEquals("华北", ((UserInfo) DataCache.getInstance().get("user_info_object")).getAuthOrgs().get(0).getName());
        assertEquals("/app/icrm.apk", AppContext.UpgradeUrl);
        assertTrue(DataCache.getInstance().get("scan") != null);
        List<Module> work = (List<Module>) DataCache.getInstance().get("function_key");
        assertEquals("f1", work.get(0).getModuleFuncs().get(0).getFid());
        // The database keeps, per module id, only each function's fid, zver and ver from the
        // reply.
        assertEquals("[{\"mid\":\"m1\",\"funcs\":[{\"fid\":\"f1\",\"zver\":\"3\",\"ver\":\"1\"}]}]",
                new AccountDao(app).findOldData().toString());

        // a screen that binds later still gets the outcome
        Calls login = new Calls();
        service.setLoginListener(login);
        // A listener set after the outcome is called at once: dismiss first, then the stored
        // success.
        assertEquals(List.of("dismiss", "success:"), login.calls);

        service.getCookie("bob");
        // An unknown user: the server's errorMessage reaches the listener as the failure text.
        await(() -> login.calls.contains("failure:用户不存在"));
        Calls late = new Calls();
        service.setLoginListener(late);
        // After a failure the replay runs failure first and then dismiss, the reverse of the order
        // after a success.
        assertEquals(List.of("failure:用户不存在", "dismiss"), late.calls);
    }
}
