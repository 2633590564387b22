/*
 * Keeps a process-wide map from string keys to objects behind a lazily created singleton; entries
 * stay until they are removed or clear empties the map.
 */
package com.selvono.xinao.dianfen.data;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    private static volatile DataCache mInstance;
    private Map<String, Object> cache = null;

    private DataCache() {
        cache = new HashMap<String, Object>();
    }

    public static DataCache getInstance(){

        // Double-checked locking: the volatile field means other threads only see a fully
        // constructed instance, and the second check inside the lock stops two threads that both
        // saw null from each creating one.
        if (mInstance == null) {
            synchronized (DataCache.class) {
                if (mInstance == null) {
                    mInstance = new DataCache();
                }
            }
        }
        return mInstance;
    }

    public void put(String key, Object value){

        cache.put(key, value);
    }

    /**
     * A null key, a missing key and a key stored with a null value all return null, so callers
     * cannot tell these cases apart.
     */
    public Object get(String key){

        if (key == null) return null;

        if (cache.containsKey(key)) {
            return cache.get(key);
        } else {
            return null;
        }
    }

    public void remove(String key){

        if(cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    public void clear() {
        cache.clear();
    }
}
