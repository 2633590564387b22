package com.selvono.xinao.dianfen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.activity.MapMessageActivity;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.icrm.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * Starts the app in its host, Robolectric, against the backend stand-in started in-process: the manifest's
 * Application, the launcher activity from the manifest's launch intent, the login screen it opens, a sign-in with
 * the first demo account of stubs/server/data.json typed into the login screen's views, the home screen, the customer
 * map, the "My" tab and the settings screen, and the activity the first argument names, if any; a PNG of each in
 * target/screens/. Run it with `mvn -q test-compile exec:java` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        // the activity to open after signing in (-Dapp.after=…, or -Dexec.args=… on a compiled build), handed to the test in Robolectric's class loader
        if (args.length > 0) {
            System.setProperty("app.after", args[0]);
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: without exit the JVM would stay.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private int shown;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        BackendServer server = Backend.start(null);
        System.out.println("backend stand-in: http://127.0.0.1:" + server.getPort() + " (stubs/server/data.json), pref host_key points at it");
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = open(launch);
            Activity login = open(next(splash));
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing()) {
                System.out.println("privacy consent shown: agree");
                consent.findViewById(R.id.tv_agree).performClick();
                Backend.settle(Duration.ofMillis(300));
            }

            JsonObject account = demoAccount();
            String name = account.get("loginName").getAsString();
            ((EditText) login.findViewById(R.id.login_username_et)).setText(name);
            ((EditText) login.findViewById(R.id.login_pwd_et)).setText(account.get("password").getAsString());
            Backend.settle(Duration.ofMillis(300));
            snapshot(login);
            System.out.println("sign in as " + name);
            login.findViewById(R.id.login_bt).performClick();

            Activity home = open(next(login));
            System.out.println("the workbench tab");
            home.findViewById(R.id.third_layout).performClick();
            Backend.settle(Duration.ofSeconds(2));
            snapshot(home);
            customerMap(home);
            System.out.println("the \"My\" tab");
            home.findViewById(R.id.four_layout).performClick();
            Backend.settle(Duration.ofSeconds(1));
            snapshot(home);
            System.out.println("the settings screen, from the head icon");
            home.findViewById(R.id.img_user).performClick();
            open(next(home));
            String after = System.getProperty("app.after", "");
            if (!after.isEmpty()) {
                String type = after.contains(".") ? after : "com.selvono.xinao.dianfen.activity." + after;
                System.out.println("after signing in: " + type);
                open(new Intent(app, Class.forName(type)));
            }
            System.out.println(shown + " screens in " + new File("target/screens").getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Taps the workbench's customer-map tile; the map on my location with its picture layer. */
    private void customerMap(Activity home) throws Exception {
        List<View> views = new ArrayList<>(List.of(home.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof AdapterView<?> grid) {
                for (int n = 0; n < grid.getCount(); n++) {
                    if (grid.getItemAtPosition(n) instanceof ModuleFunc func && "customer-map".equals(func.getFunckey())) {
                        System.out.println("the workbench's " + func.getFtitle());
                        grid.performItemClick(grid.getChildAt(n), n, n);
                        Activity map = Robolectric.buildActivity(MapMessageActivity.class, next(home)).setup().get();
                        Backend.settle(Duration.ofSeconds(3));
                        snapshot(map);
                        return;
                    }
                }
            }
            if (views.get(i) instanceof ViewGroup group) {
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        System.out.println("no customer-map tile on the workbench");
    }

    /** The first person of the data file who has a password. */
    private static JsonObject demoAccount() throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs", "server", "data.json"))).getAsJsonObject();
        for (JsonElement person : data.getAsJsonArray("people")) {
            if (person.getAsJsonObject().has("password")) {
                return person.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no demo account in data.json");
    }

    /** Opens the activity the intent names, lets it load and writes its picture. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.settle(Duration.ofMillis(500));
        snapshot(activity);
        return activity;
    }

    /** The screen the activity opens next, once the app does (on its clock, while its threads get real time). */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        Backend.await("the screen after " + activity.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }

    /** Draws the activity's window and the dialogs showing over it (placed by their gravity, bottom or centre). */
    private void snapshot(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
                canvas.save();
                canvas.translate((view.getWidth() - window.getWidth()) / 2f,
                        bottom ? view.getHeight() - window.getHeight() : (view.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target/screens", String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + shown + ": " + activity.getClass().getName() + " -> " + file);
    }
}
