/*
 * Runs the push connection as an Android service. onCreate builds the XmppManager, publishes it in
 * Constants and registers NotificationReceiver for ACTION_SHOW_NOTIFICATION. Each start command
 * asks the manager to connect, and onDestroy undoes these steps in reverse.
 */
package cn.garmefen.androidpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * The push service: owns the XmppManager (Constants.xmppManager while it runs), connects it on
 * each start, and has NotificationReceiver take its notifications.
 */
public class NotificationService extends Service {

    private XmppManager xmppManager;

    private NotificationReceiver notificationReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        xmppManager = new XmppManager(this);
        Constants.xmppManager = xmppManager;
        notificationReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter(Constants.ACTION_SHOW_NOTIFICATION);
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps don't reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // connect returns at once when a login is done or under way, so repeated starts do no
        // extra work. START_STICKY asks the system to recreate the service after it has been
        // killed.
        xmppManager.connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notificationReceiver);
        xmppManager.disconnect();
        Constants.xmppManager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
