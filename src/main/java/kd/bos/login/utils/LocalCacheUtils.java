/*
 * A cache local to this node, for values that are cheap to reload.
 */
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
