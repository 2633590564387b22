/*
 * Robolectric tests that sign in against a local backend and start NotificationService pointed at
 * a local push server. They send it messages whose uri picks how the app reacts: receipt dialogs,
 * unread counts, forced logout or a notification. Each test begins with signedInWithPush. send
 * waits for the push session, the app's broadcast and the main looper, and nextStarted waits for a
 * started screen. stop tears down the service and both servers after each test.
 */
package cn.garmefen.androidpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.Ui;
import com.selvono.xinao.dianfen.activity.LoginActivity;
import com.selvono.xinao.dianfen.activity.ReceiptMsgDialog;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.PushReceiptDao;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendServer;
import server.PushServer;

/** Push messages through the real NotificationService, signed in, against the XMPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XmppPushTest {
    /**
     * The application whose shadow records started screens, broadcasts and stopped services, which
     * the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private PushServer push;
    private ServiceController<NotificationService> service;

    @After
    public void stop() {
        // service is still null when setup failed before creating it.
        if (service != null) {
            service.destroy();
        }
        push.stop();
        server.stop();
    }

    /** Signs in as zhangwei and starts the push service against the stand-in. */
    private void signedInWithPush() throws Exception {
        server = Backend.start(null);
        push = PushServer.start(0);
        // The service reads the push host from preferences, so the local server's port is written
        // there before the service is created.
        PreferenceUtils.getInstance().putString(Constants.XMPP_HOST_KEY, "127.0.0.1:" + push.getPort());
        Ui.signedIn("zhangwei", "Demo@2024");
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Screens started while signing in are dropped, so nextStarted sees only screens caused by
        // pushes.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Sends once the user's session is logged in, and lets the app take the broadcast. */
    private void send(String user, String title, String message, String uri) throws InterruptedException {
        // The broadcast count before sending, so the push's own broadcast can be told from earlier
        // ones.
        int before = shadowOf(app).getBroadcastIntents().size();
        // Retried until send reaches at least one session, since the service's session may not be
        // up yet.
        Backend.await("the push session of " + user, () -> push.send(user, title, message, uri) > 0);
        Backend.await("the push broadcast", () -> shadowOf(app).getBroadcastIntents().size() > before);
        // Runs the main looper so the receivers, and the screens they start, are processed before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes what it returns, so the first intent found is kept in the
        // reference instead of being lost on a later poll.
        Backend.await("a screen", () -> started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
        return started.get();
    }

    @Test
    public void receiptMessagesOpenTheDialogASecondIsAppendedAndReadOnesLeaveTheStore() throws Exception {
        signedInWithPush();
        PushReceiptDao store = new PushReceiptDao(app);
        // A receipt push opens the dialog, and the receipt id stays in the store until the dialog
        // shows it.
        send("zhangwei", "回单", "{\"id\":\"r1\",\"msg\":\"合同已签\"}", "receiptmes");
        Intent opened = nextStarted();
        assertEquals(ReceiptMsgDialog.class.getName(), opened.getComponent().getClassName());
        assertEquals("r1", store.getMessages());

        ReceiptMsgDialog dialog = Robolectric.buildActivity(ReceiptMsgDialog.class, opened).setup().get();
        assertEquals("1/1", Ui.text(dialog, R.id.receipt_title));
        // Showing the dialog empties the store.
        assertEquals("", store.getMessages());

        // A second receipt while the dialog is open becomes its second page and starts no new
        // screen.
        send("zhangwei", "回单", "{\"id\":\"r2\",\"msg\":\"已回款\"}", "receiptmes");
        assertEquals("1/2", Ui.text(dialog, R.id.receipt_title));
        assertNull(shadowOf(app).getNextStartedActivity());
        ViewPager pager = dialog.findViewById(R.id.receipt_viewpager);
        // Turning to the second page updates the counter to 2/2 and shows the second message.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", Ui.text(dialog, R.id.receipt_title));
        assertEquals("已回款", ((TextView) pager.getChildAt(1).findViewById(R.id.item_receipt_message)).getText().toString());
        assertEquals("", store.getMessages());
    }

    @Test
    public void ebsUpdatesTheUnreadCountOfTheAddressedUserOnly() throws Exception {
        signedInWithPush();
        // The signed-in user's id, which the "to" field of an ebs message must hold for the count
        // to be taken.
        String me = ((UserInfo) DataCache.getInstance().get("user_info_object")).userId;
        send("zhangwei", "待办", "{\"to\":\"" + me + "\",\"fkey\":\"f_todo\",\"num\":\"7\"}", "ebs");
        assertEquals(AlertDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        // When the push is addressed to this user, the count is cached under its fkey and
        // REFRESH_QIPAO is broadcast.
        assertEquals("7", DataCache.getInstance().get("f_todo"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PubConstant.REFRESH_QIPAO.equals(i.getAction())));

        // Cleared so the check below sees only broadcasts from the second push.
        shadowOf(app).clearBroadcastIntents();
        // When the push is addressed to another id, the alert still opens, but the cached count
        // stays 7 and no REFRESH_QIPAO is sent.
        send("zhangwei", "待办", "{\"to\":\"someone-else\",\"fkey\":\"f_todo\",\"num\":\"3\"}", "ebs");
        assertEquals(AlertDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("7", DataCache.getInstance().get("f_todo"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> PubConstant.REFRESH_QIPAO.equals(i.getAction())));
    }

    @Test
    public void offlineAndClearingMessagesNotifyAndLogOut() throws Exception {
        signedInWithPush();
        // Each of the three uris must show the alert with the message, restart login with the task
        // cleared and stop the service.
        for (String uri : new String[] {"dwline", "clearClient", "clearDevice"}) {
            send("zhangwei", "下线", "账号在别处登录 " + uri, uri);
            Map<String, Intent> opened = new HashMap<>();
            // The two screens may start in either order, so they are keyed by class name.
            for (int i = 0; i < 2; i++) {
                Intent started = nextStarted();
                opened.put(started.getComponent().getClassName(), started);
            }
            assertEquals("账号在别处登录 " + uri, opened.get(AlertDialogActivity.class.getName()).getStringExtra("message"));
            assertTrue((opened.get(LoginActivity.class.getName()).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void otherMessagesShowTheNotificationThatOpensTheAlertAndOtherUsersAreIgnored() throws Exception {
        signedInWithPush();
        // Makes the app's process look backgrounded; in that state the notice push is expected to
        // post a notification on channel tip.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send("zhangwei", "公告", "系统今晚升级", "notice");
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("公告", shown.tickerText);
        assertEquals("公告", shadowOf(shown).getContentTitle());
        assertEquals("系统今晚升级", shadowOf(shown).getContentText());
        assertEquals("tip", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("tip"));
        // The notification's pending intent must open the alert with the same title and message.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AlertDialogActivity.class.getName(), opens.getComponent().getClassName());
        Robolectric.buildActivity(AlertDialogActivity.class, opens).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("公告", shadowOf(alert).getTitle().toString());
        assertEquals("系统今晚升级", shadowOf(alert).getMessage().toString());

        // lina signs in on this device, whose push account stays zhangwei's
        Ui.signedIn("lina", "Lina#2024");
        // Cleared so a screen started by signing in is not taken for one opened by the push.
        shadowOf(app).clearNextStartedActivities();
        send("zhangwei", "公告", "给张伟的消息", "notice");
        // A push for the first account now posts no new notification and opens no screen.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // nor is a user whose name lies inside the addressee's, zhang in zhangwei
        DataCache.getInstance().put("login_name_key", "zhang");
        send("zhangwei", "公告", "给张伟的消息", "notice");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
