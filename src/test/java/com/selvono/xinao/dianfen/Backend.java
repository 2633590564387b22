package com.selvono.xinao.dianfen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import androidx.core.content.FileProvider;

import com.evterio.access.AccessInstance;
import com.evterio.network.manager.DownloadFileManager;
import com.evterio.network.manager.RequestTask;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.service.LoginService;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.NotifiDownLoadManager;
import com.selvono.xinao.dianfen.utils.PubConstant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import server.BackendServer;

/**
 * The app against the backend stand-in, for the tests and the start command: the server runs in-process on a free
 * port of 127.0.0.1 with stubs/server/data.json (or a copy a test edits), the host setting points at it, bindService
 * gets the real LoginService, and the main looper's clock moves while the app's own threads get real time.
 */
public final class Backend {

    private static final Path SERVER = Paths.get("stubs", "server");

    private Backend() {
    }

    /** Starts the server with the data as edit leaves it (null: the data file as it is) and points the app at it. */
    public static BackendServer start(Consumer<JsonObject> edit) throws IOException {
        freshProcess();
        File dataFile = SERVER.resolve("data.json").toFile();
        if (edit != null) {
            Path dir = Files.createTempDirectory("backend");
            try (Stream<Path> files = Files.walk(SERVER.resolve("h5"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, dir.resolve(SERVER.relativize(f).toString()));
                }
            }
            JsonObject data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
            edit.accept(data);
            dataFile = dir.resolve("data.json").toFile();
            Files.writeString(dataFile.toPath(), new GsonBuilder().create().toJson(data), StandardCharsets.UTF_8);
        }
        BackendServer server = BackendServer.start(0, dataFile);
        PreferenceUtils.getInstance().putString(PubConstant.HOST_KEY, "127.0.0.1:" + server.getPort());
        serveLoginService();
        return server;
    }

    /** The person of the data with this login name. */
    public static JsonObject person(JsonObject data, String loginName) {
        for (var p : data.getAsJsonArray("people")) {
            if (loginName.equals(p.getAsJsonObject().get("loginName").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(loginName);
    }

    /**
     * Each test starts like a new process of the app: Robolectric gives it a new Application, files and clock, but
     * the app's own static state would live on from the test before (cached data, the open database, the session
     * cookies, the last click's time on an older clock).
     */
    private static void freshProcess() {
        DataCache.getInstance().clear();
        DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).closeDB();
        RequestTask.mCookies = null;
        AppContext.UpgradeUrl = null;
        // on a device the first WebView lets CookieSyncManager.getInstance() answer; Robolectric's WebView does not
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        try {
            Field lastClick = CommonUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, 0);
            // singletons that keep the context they were first given (an Application or screen of the test before)
            for (Field single : new Field[]{NotifiDownLoadManager.class.getDeclaredField("mInstance"),
                    AccessInstance.class.getDeclaredField("instance"), DownloadFileManager.class.getDeclaredField("progressDialog")}) {
                single.setAccessible(true);
                single.set(null, null);
            }
            // the file provider's roots, cached under the files folders of the test before
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric hands bindService a null binder unless one is registered: a new real LoginService's, as the system
     * creates one when the first screen binds after the last one unbound.
     */
    public static void serveLoginService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LoginService.class);
        LoginService service = Robolectric.buildService(LoginService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LoginService.class), service.onBind(intent));
    }

    /** Moves the main looper's clock on by time, in steps, giving the app's background threads real time too. */
    public static void settle(Duration time) throws InterruptedException {
        for (Duration left = time; !left.isNegative() && !left.isZero(); left = left.minusMillis(25)) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(left.compareTo(Duration.ofMillis(25)) < 0 ? left : Duration.ofMillis(25));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds; fails after 20 s of real time. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle(Duration.ofMillis(25));
        }
    }
}
