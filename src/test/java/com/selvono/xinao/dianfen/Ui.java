package com.selvono.xinao.dianfen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.xinao.dianfen.activity.LoginActivity;
import com.selvono.xinao.icrm.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** What a person does on the screens, for the tests: type, tap, read, answer dialogs, sign in. */
public final class Ui {

    private Ui() {
    }

    /** The login screen as the splash opens it. */
    public static Activity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("fromwelcome", true).putExtra("isLoginStatus", 2)).setup().get();
    }

    /** Types the name and password into the login screen and taps "登录". */
    public static void signIn(Activity login, String name, String password) {
        type(login, R.id.login_username_et, name);
        type(login, R.id.login_pwd_et, password);
        tap(login, R.id.login_bt);
    }

    /** Signs in through the login screen; the intent it opens home with. */
    public static Intent signedIn(String name, String password) throws InterruptedException {
        Activity login = loginScreen();
        signIn(login, name, password);
        return next(login);
    }

    public static AlertDialog awaitDialog() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Backend.await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog's OK; the dialog hands the tap on through the main looper. */
    public static void press(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(Duration.ofMillis(100));
    }

    /** The next screen the activity opens, once it does. */
    public static Intent next(Activity activity) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        Backend.await("the next screen", () -> started.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        return started.get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a view; the app ignores a second tap within a second, so its clock moves on first. */
    public static void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.findViewById(id).performClick());
    }
}
