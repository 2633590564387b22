package com.selvono.xinao.dianfen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.service.LoginService;
import com.selvono.xinao.dianfen.utils.PubConstant;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: the manifest's Application, the launcher activity from
 * the manifest's launch intent, then every screen the app opens next, with a PNG of each in
 * target/screens/. Run it with `mvn -q test-compile exec:java` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /** How long the app may take, on its own clock, to open the next screen. */
    private static final Duration WAIT = Duration.ofSeconds(10);

    public static void main(String[] args) {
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
        PreferenceUtils.getInstance().putString(PubConstant.HOST_KEY, "127.0.0.1:" + closedPort());
        System.out.println("backend host: " + PreferenceUtils.getInstance().getString(PubConstant.HOST_KEY, "") + " (nothing listens)");
        serveLoginService();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launch);
        while (activity != null) {
            activity = next(activity);
        }
        System.out.println(shown + " screens in " + new File("target/screens").getAbsolutePath());
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Robolectric hands bindService a null binder unless one is registered: the real LoginService's. */
    private void serveLoginService() {
        Intent intent = new Intent(app, LoginService.class);
        LoginService service = Robolectric.buildService(LoginService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LoginService.class), service.onBind(intent));
    }

    /** Opens the activity the intent names and writes its picture. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(Duration.ofMillis(300));
        snapshot(activity);
        return activity;
    }

    /** Lets the app run on its clock until the screen opens another one; that one, or null. */
    private Activity next(Activity activity) throws Exception {
        for (Duration waited = Duration.ZERO; waited.compareTo(WAIT) < 0; waited = waited.plusMillis(250)) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return open(started);
            }
            settle(Duration.ofMillis(250));
        }
        return null;
    }

    /** Advances the main looper's clock, giving the app's background threads real time too. */
    private static void settle(Duration time) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(5));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void snapshot(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + shown + ": " + activity.getClass().getName() + " -> " + file);
    }
}
