/*
 * Bridges page calls to native plugins. The constructor registers one instance of each plugin,
 * keyed by its name. exec looks the plugin up, parses the arguments as JSON and runs doMethod on
 * the main thread. Before a seluserPlugin call, a receiver is registered for the picker's
 * broadcast, and it hands the chosen list back to that same plugin instance.
 */
package com.selvono.xinao.dianfen.js.was.webruntime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.js.was.plugin.AppPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.AsrPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.AttachPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.CalendarPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.CardscanPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.Plugin;
import com.selvono.xinao.dianfen.js.was.plugin.QcodePlugin;
import com.selvono.xinao.dianfen.js.was.plugin.RecordPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.SeluserPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.SqlitePlugin;
import com.selvono.xinao.dianfen.js.was.plugin.UserPlugin;
import com.selvono.xinao.dianfen.js.was.plugin.VideoPlugin;
import com.selvono.xinao.dianfen.utils.LogUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The xSimpleEnaber object of a WasWebview: a page calls
 * xSimpleEnaber.exec(plugin, method, '{...,"sCallback":"ok","fCallback":"fail"}') and the named plugin
 * runs the method on the main thread and answers through the callbacks.
 */
public class JS2JavaProxy {

    private static final String TAG = "JS2JavaProxy";
    private final WasWebview wasWebview;
    /**
     * Filled once in the constructor and only read afterwards; a plugin whose name repeats an
     * earlier one replaces it.
     */
    private final Map<String, Plugin> plugins = new HashMap<>();
    /**
     * Bound to the main looper, so posted calls run on the UI thread, where the WebView and other
     * views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean waitingForPeople;

    /** The people picker answers by broadcast: its choice goes to the seluserPlugin that opened it. */
    private final BroadcastReceiver peopleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared and unregistered before the list is handed over, so the next seluserPlugin
            // call registers the receiver afresh.
            waitingForPeople = false;
            context.getApplicationContext().unregisterReceiver(this);
            ((SeluserPlugin) plugins.get("seluserPlugin")).confirmUsers(
                    (List<People>) intent.getExtras().getSerializable("list"));
        }
    };

    public JS2JavaProxy(WasWebview wasWebview) {
        this.wasWebview = wasWebview;
        for (Plugin plugin : new Plugin[]{new AppPlugin(), new AsrPlugin(), new AttachPlugin(), new CalendarPlugin(),
                new CardscanPlugin(), new QcodePlugin(), new RecordPlugin(), new SeluserPlugin(), new SqlitePlugin(),
                new UserPlugin(), new VideoPlugin()}) {
            plugins.put(plugin.getName(), plugin);
        }
    }

    /**
     * The WebView calls this on a background thread, not the main one. An unknown plugin or
     * unparsable arguments are logged and dropped, and neither callback runs.
     */
    @JavascriptInterface
    public void exec(final String pluginName, final String method, final String args) {
        final Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            LogUtil.e(TAG, "no plugin " + pluginName);
            return;
        }
        final JSONObject json;
        try {
            // A null or empty args string becomes an empty object, so plugins can still call
            // optString on it.
            json = args == null || args.isEmpty() ? new JSONObject() : new JSONObject(args);
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad arguments for " + pluginName + "." + method + ": " + args);
            return;
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                // The receiver is registered before doMethod, so it is already listening when the
                // picker answers. The flag, touched only on the main thread, stops a second call
                // from registering it again while a pick is pending.
                if ("seluserPlugin".equals(pluginName) && !waitingForPeople) {
                    waitingForPeople = true;
                    wasWebview.getContext().getApplicationContext().registerReceiver(peopleReceiver,
                            new IntentFilter(PubConstant.ADD_PEOPLE_OK));
                }
                plugin.doMethod(method, json, wasWebview);
            }
        };
        // Runs inline when already on the main thread and posts otherwise; either way doMethod
        // runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            handler.post(call);
        }
    }
}
