/*
 * Posts a system notification that, when tapped, opens the given uri with a view intent, and sets
 * lights, sound, vibration and auto-cancel. Each call uses a random notification id, so a new
 * notification normally appears beside earlier ones rather than replacing them.
 */
package cn.garmefen.androidpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selvono.xinao.icrm.R;

import java.util.Random;

public class Notifier {

    /**
     * This is seeded from the clock once per process and shared by every Notifier instance.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private NotificationManager notificationManager;
    private Context context;

    public Notifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 发送通知，可在此对通知进行自定义
     */
    public void notify(String notificationTitle, String notificationMessage,
            String uri, String ticker, String from, String id, String to) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or empty uri leaves the intent with no data.
        if (uri != null && uri.length() > 0) {
            intent.setData(Uri.parse(uri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every call uses request code 0, so two notifications with the same uri share one
        // PendingIntent, which is updated in place. Different uris produce distinct PendingIntents
        // because their data differs.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setContentIntent(contentIntent)
                .getNotification();
        // 选择新的消息图标
        notification.icon = R.drawable.ic_launcher;
        // The icon, defaults and flags are set on the built object after build. The builder set
        // none of them.
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.when = System.currentTimeMillis();
        notification.tickerText = ticker;
        // The id is random. If it happens to equal the id of a notification still showing, that
        // notification is replaced.
        notificationManager.notify(random.nextInt(), notification);
    }
}
