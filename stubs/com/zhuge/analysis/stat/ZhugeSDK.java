/* Stand-in for the Zhuge analytics SDK, which is not served: there is no analytics service here; it keeps in memory what it is told (events with their properties, the identified user, the super properties). */
package com.zhuge.analysis.stat;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZhugeSDK {
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();

    private final List<String> events = new ArrayList<>();
    private final JSONObject superProperties = new JSONObject();
    private String userId;
    private JSONObject userProperties;
    private boolean initialized;

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        initialized = true;
    }

    public synchronized void identify(Context context, String userId, JSONObject properties) {
        this.userId = userId;
        this.userProperties = properties;
    }

    public synchronized void setSuperProperty(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                superProperties.put(key, properties.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void track(Context context, String event) {
        track(context, event, null);
    }

    public synchronized void track(Context context, String event, JSONObject properties) {
        if (!initialized) {
            return;
        }
        events.add(properties == null ? event : event + " " + properties);
    }
}
