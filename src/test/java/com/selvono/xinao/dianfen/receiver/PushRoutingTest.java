/*
 * Robolectric tests that send broadcasts shaped like the push SDK's and the system's SMS broadcast
 * through the application, then check what the app does: launcher badge counts, a badge
 * notification, the screens opened by a notification tap, analytics events, and the phone number
 * kept from an SMS. Helpers build the push extras, read the last badge broadcast, find the message
 * centre's web view and ask its bridge for the event id, and assemble a GSM SMS-DELIVER PDU byte
 * by byte. The push tests start the backend themselves, and tear-down stops it only if one was
 * started.
 */
package com.selvono.xinao.dianfen.receiver;

import static com.selvono.xinao.dianfen.Ui.next;
import static com.selvono.xinao.dianfen.Ui.signIn;
import static com.selvono.xinao.dianfen.Ui.signedIn;
import static com.selvono.xinao.dianfen.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.LoginActivity;
import com.selvono.xinao.dianfen.activity.WelcomeActivity;
import com.selvono.xinao.dianfen.activity.fragment.MessageFragment;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.js.KndFunc;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.zhuge.analysis.stat.ZhugeSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** JPush's broadcasts as its SDK sends them, and the system's SMS broadcast, through the app's receivers and screens. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @After
    public void stopBackend() {
        // The SMS test starts no backend, so server can still be null here.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void pushInFrontIsBadgedCountedAndOpensTheMessageCentreOnItsEvent() throws Exception {
        server = Backend.start(null);
        ((AppContext) app).initSdk();
        // Home, built from the sign-in intent, first shows its default tab title.
        TabActivity home = Robolectric.buildActivity(TabActivity.class, signedIn("zhangwei", "Demo@2024")).setup().get();
        assertEquals("销售赋能", text(home, R.id.tv_title));

        received("商机“望京科技园供气”即将超期", "4711", "商机超期");
        // the launcher's badge: zhangwei's two unread messages of status 10014
        Backend.await("the badge", () -> badge() == 2);
        // The tap broadcast carries no extras; the message centre opens with the event id of the
        // last push received.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        Backend.await("the message centre", () -> "消息中心".equals(text(home, R.id.tv_title)));
        assertEquals("4711", eventAskedBy(messageCentre(home)));
        // a type that is not one of the six is not counted
        received("系统维护通知", "4712", "系统通知");
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        // After the second push and tap, the page is asked again until the new id shows up.
        Backend.await("the second event", () -> "4712".equals(eventAskedBy(messageCentre(home))));
        // Two taps but only one event, because the system notice's type is not counted.
        assertEquals(List.of("极光推送-点击商机超期通知 {\"产品名称\":\"iCRM\"}"), pushEvents());
    }

    @Test
    public void onAXiaomiInTheBackgroundTheBadgeNotificationsTapStartsTheSplashWhichSignsInToTheEvent() throws Exception {
        server = Backend.start(null);
        PreferenceUtils.getInstance().putString("policyVersion", "2");
        // Sets Build.MANUFACTURER for this test only; the badge here arrives as a notification
        // rather than as a broadcast.
        ShadowBuild.setManufacturer("Xiaomi");
        signedIn("zhangwei", "Demo@2024");
        // Lists the app's own process as cached, so the app counts as being in the background when
        // the push arrives.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        // This push has an empty type.
        received("您有一条线索待跟进", "4800", "");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The badge notification is posted under id 1000.
        Backend.await("the badge notification", () -> shadowOf(notifications).getNotification(1000) != null);
        Notification badge = shadowOf(notifications).getNotification(1000);
        assertEquals("您有一条线索待跟进", shadowOf(badge).getContentText());
        // Fires the notification's PendingIntent as a tap would; the splash it starts is picked up
        // from the application.
        badge.contentIntent.send();
        Backend.await("the splash", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toSplash = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toSplash.getComponent().getClassName());
        // The notification marker and the page path from EXTRA_RICHPUSH_HTML_PATH ride along as
        // extras, all the way through to home.
        assertTrue(toSplash.getBooleanExtra("isNotification", false));
        assertEquals("pages/message.html", toSplash.getStringExtra("truePath"));
        assertTrue((toSplash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the splash signs the saved account in again and opens home on the message centre
        Intent after = next(Robolectric.buildActivity(WelcomeActivity.class, toSplash).setup().get());
        assertEquals(TabActivity.class.getName(), after.getComponent().getClassName());
        assertTrue(after.getBooleanExtra("isNotification", false));
        assertEquals("pages/message.html", after.getStringExtra("truePath"));
        TabActivity home = Robolectric.buildActivity(TabActivity.class, after).setup().get();
        assertEquals("消息中心", text(home, R.id.tv_title));
        assertEquals("4800", eventAskedBy(messageCentre(home)));

        // a saved account this device never signed in with: the splash hands the push to the login screen,
        // whose typed sign-in opens home on it too
        PreferenceUtils.getInstance().putString("save_name", "lina");
        Intent toLogin = next(Robolectric.buildActivity(WelcomeActivity.class, toSplash).setup().get());
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // Signs in by typing on the login screen; the intent that screen starts still carries the
        // push's extras.
        signIn(login, "zhangwei", "Demo@2024");
        after = next(login);
        assertTrue(after.getBooleanExtra("isNotification", false));
        assertEquals("pages/message.html", after.getStringExtra("truePath"));
    }

    @Test
    public void anSmsKeepsItsServiceCentreNumberForThePhoneFallback() throws Exception {
        // No number is stored yet, so getPhone answers an empty string.
        assertEquals("", Util.getPhone(app));
        // pdus holds one raw PDU per message part, and format "3gpp" tells the platform how to
        // parse it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("8613800100500", "10690001", "验证码 4321")}).putExtra("format", "3gpp"));
        // The receiver stores the number under phone_number, and the test waits until it appears
        // there.
        Backend.await("the number", () -> !PreferenceUtils.getInstance().getString("phone_number", "").isEmpty());
        // The 0x91 type byte in the PDU marks the centre's number as international, which is why
        // it comes back with a leading plus.
        assertEquals("+8613800100500", Util.getPhone(app));
    }

    /** JPush's broadcast of a received message, with the extras the receiver reads. */
    private void received(String message, String eventId, String type) {
        // EXTRA is a JSON string holding the page path, the event id under EXTRA_HTML_PATH, and
        // the push type.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", message)
                .putExtra("cn.jpush.android.EXTRA", "{\"EXTRA_RICHPUSH_HTML_PATH\":\"pages/message.html\",\"EXTRA_HTML_PATH\":\""
                        + eventId + "\",\"EXTRA_PUSH_TYPE\":\"" + type + "\"}"));
    }

    /** The last count the app set on the launcher icon (the common badge broadcast), -1 for none. */
    private int badge() {
        // Scans every broadcast sent so far and keeps the badge_count of the last
        // BADGE_COUNT_UPDATE; if there is none, -1 stays.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            count = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent.getIntExtra("badge_count", -1) : count;
        }
        return count;
    }

    /** The push events the analytics were told of. */
    private static List<String> pushEvents() {
        // Copies the SDK's private events list so that removeIf leaves the SDK's own list
        // unchanged, then keeps only the push events by their prefix.
        List<String> events = new ArrayList<>(ReflectionHelpers.<List<String>>getField(ZhugeSDK.getInstance(), "events"));
        events.removeIf(e -> !e.startsWith("极光推送"));
        return events;
    }

    private static WebView messageCentre(TabActivity home) {
        // Only a visible MessageFragment counts; if none is showing, the result is null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment && f.isVisible()) {
                return f.requireView().findViewById(R.id.webview);
            }
        }
        return null;
    }

    /** The event id the message centre's page gets when it asks the bridge (kndfunc.invokeJs) for it. */
    private static String eventAskedBy(WebView page) {
        ((KndFunc) shadowOf(page).getJavascriptInterface("kndfunc")).invokeJs("{\"sCallback\":\"show\"}");
        // Runs the work posted to the main looper, so the callback URL is loaded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(page).getLastLoadedUrl();
        // "javascript:show('" is 17 characters, and the three characters after the id are cut from
        // the end; a URL of any other shape is returned whole, so a failed assertion shows it.
        return url.startsWith("javascript:show('") ? url.substring(17, url.length() - 3) : url;
    }

    /** A GSM SMS-DELIVER PDU: the service centre's and the sender's numbers (international), the text in UCS-2. */
    private static byte[] deliverPdu(String centre, String sender, String text) {
        // The layout follows GSM 03.40: centre length, type and digits, first octet, sender
        // length, type and digits, protocol id, coding scheme, seven time-stamp octets, user data
        // length, and user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] smsc = semiOctets(centre);
        // The centre's length counts octets including the type byte: 13 digits pad to 7 octets, so
        // the length is 8.
        pdu.write(smsc.length + 1);
        // 0x91 means an international number in the ISDN numbering plan.
        pdu.write(0x91);
        pdu.writeBytes(smsc);
        // First octet: message type SMS-DELIVER, with no further messages waiting.
        pdu.write(0x04);
        // Unlike the centre's, the sender's length counts digits rather than octets: 8 for
        // "10690001".
        pdu.write(sender.length());
        pdu.write(0x91);
        pdu.writeBytes(semiOctets(sender));
        // Protocol identifier 0, followed by coding scheme 8, which is UCS-2.
        pdu.write(0x00);
        pdu.write(0x08);
        // Seven fixed octets fill the time-stamp field.
        pdu.writeBytes(new byte[]{0x62, 0x60, 0x71, 0x21, 0x43, 0x65, 0x23});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length counts octets for UCS-2: "验证码 4321" is 8 characters, so 16 octets.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private static byte[] semiOctets(String digits) {
        // An odd count of digits is padded with F, the filler nibble.
        String even = digits.length() % 2 == 0 ? digits : digits + "F";
        byte[] out = new byte[even.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each octet holds two digits with the first in the low nibble, so "10690001" becomes
            // 0x01, 0x96, 0x00, 0x10.
            out[i] = (byte) (Character.digit(even.charAt(2 * i + 1), 16) << 4 | Character.digit(even.charAt(2 * i), 16));
        }
        return out;
    }
}
