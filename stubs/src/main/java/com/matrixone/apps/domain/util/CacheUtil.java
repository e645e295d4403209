// Stand-in for the platform's com.matrixone.apps.domain.util.CacheUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.StringList;

/** A cache of values by key for the JVM. */
public class CacheUtil {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object getCacheObject(Context context, String key) throws FrameworkException {
        return key == null ? null : CACHE.get(key);
    }

    public static void setCacheObject(Context context, String key, Map value) throws FrameworkException {
        put(key, value);
    }

    public static void setCacheObject(Context context, String key, StringList value) throws FrameworkException {
        put(key, value);
    }

    public static void setCacheObject(Context context, String key, String value) throws FrameworkException {
        put(key, value);
    }

    private static void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
