/*
 * connect starts one worker thread that runs login. login builds the connection, reuses or creates
 * the stored account and listens for NotificationIQ packets, and only then publishes the
 * connection. disconnect clears the worker reference, so a login still running sees that it is no
 * longer current and drops its own connection. Both fields are guarded by this object's monitor.
 */
package cn.garmefen.androidpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.UUID;

/**
 * The connection to the push server (Smack): connects on a thread of its own, registers this
 * device's account once (the signed-in login name, which the server addresses, with a random
 * password; kept under XMPP_USERNAME/XMPP_PASSWORD), logs in and hands each notification IQ on
 * as the broadcast ACTION_SHOW_NOTIFICATION.
 */
public class XmppManager {

    private static final String TAG = "XmppManager";

    private static final String RESOURCE = "AndroidpnClient";

    private final Context context;

    private XMPPConnection connection;

    /**
     * The thread running login. A finished login compares this field with itself to learn whether
     * it is still wanted.
     */
    private Thread connecting;

    public XmppManager(Context context) {
        this.context = context;
        // The provider is registered before any connection exists. This lets Smack parse
        // notification IQs into NotificationIQ, so the PacketTypeFilter in login can match them.
        ProviderManager.getInstance().addIQProvider(NotificationIQ.ELEMENT_NAME, NotificationIQ.NAMESPACE,
                new NotificationIQProvider());
    }

    /** Connects and logs in, unless that is done or under way. */
    public synchronized void connect() {
        // A new attempt starts only when there is no logged-in connection and no live worker.
        // After a failed login the worker has ended, so the next call tries again.
        if ((connection != null && connection.isAuthenticated()) || (connecting != null && connecting.isAlive())) {
            return;
        }
        connecting = new Thread(new Runnable() {
            @Override
            public void run() {
                login();
            }
        }, "xmpp-connect");
        connecting.start();
    }

    public synchronized void disconnect() {
        // Clearing the worker first lets a login still in progress notice, at its end, that it was
        // cancelled.
        connecting = null;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void login() {
        String host = Constants.XMPP_HOST;
        int port = Constants.XMPP_PORT;
        String setting = PreferenceUtils.getInstance().getString(Constants.XMPP_HOST_KEY, "");
        if (!TextUtils.isEmpty(setting)) {
            int colon = setting.lastIndexOf(':');
            host = colon < 0 ? setting : setting.substring(0, colon);
            port = colon < 0 ? port : Integer.parseInt(setting.substring(colon + 1));
        }
        ConnectionConfiguration config = new ConnectionConfiguration(host, port);
        // TLS and SASL are off, and automatic reconnection is off, so after a drop only a later
        // connect call brings the connection back.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(false);
        config.setReconnectionAllowed(false);
        XMPPConnection conn = new XMPPConnection(config);
        try {
            conn.connect();
            String username = PreferenceUtils.getInstance().getString(Constants.XMPP_USERNAME, "");
            String password = PreferenceUtils.getInstance().getString(Constants.XMPP_PASSWORD, "");
            // With no stored username, an account is made. The name is the cached login name in
            // lower case, or a random UUID when none is cached, and it gets a fresh random
            // password. Both are stored only after createAccount succeeds, so a failed
            // registration is tried again on the next login.
            if (TextUtils.isEmpty(username)) {
                Object loginName = DataCache.getInstance().get("login_name_key");
                username = loginName != null ? loginName.toString().toLowerCase() : UUID.randomUUID().toString();
                password = UUID.randomUUID().toString();
                conn.getAccountManager().createAccount(username, password);
                PreferenceUtils.getInstance().putString(Constants.XMPP_USERNAME, username);
                PreferenceUtils.getInstance().putString(Constants.XMPP_PASSWORD, password);
            }
            // The listener is attached before login, so a notification that arrives right after
            // authentication is not missed.
            conn.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    broadcast((NotificationIQ) packet);
                }
            }, new PacketTypeFilter(NotificationIQ.class));
            conn.login(username, password, RESOURCE);
            // This check runs under the lock. If disconnect ran, or a newer worker replaced this
            // one while login was running, this connection is dropped instead of published.
            synchronized (this) {
                if (connecting != Thread.currentThread()) {
                    conn.disconnect();
                    return;
                }
                connection = conn;
            }
        } catch (XMPPException e) {
            Log.e(TAG, "push server " + host + ":" + port + ": " + e);
            conn.disconnect();
        }
    }

    /**
     * Every IQ field travels as its own extra. setPackage keeps the broadcast inside this app,
     * where NotificationService's receiver picks it up.
     */
    private void broadcast(NotificationIQ iq) {
        Intent intent = new Intent(Constants.ACTION_SHOW_NOTIFICATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Constants.NOTIFICATION_ID, iq.getId());
        intent.putExtra(Constants.NOTIFICATION_API_KEY, iq.getApiKey());
        intent.putExtra(Constants.NOTIFICATION_TITLE, iq.getTitle());
        intent.putExtra(Constants.NOTIFICATION_MESSAGE, iq.getMessage());
        intent.putExtra(Constants.NOTIFICATION_URI, iq.getUri());
        intent.putExtra(Constants.NOTIFICATION_FROM, iq.getFrom());
        intent.putExtra(Constants.NOTIFICATION_TO, iq.getTo());
        context.sendBroadcast(intent);
    }
}
