/*
 * Keeps string values in a process-wide map, each with its own expiry time; a get that finds an
 * entry expired removes it.
 */
package kd.eafc.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 带过期时间的缓存
 */
public class CacheHelper {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(CacheDbEnum db, String key, String value, int ttlSeconds) {
        // The key is the enum name, a colon and the key; the deadline is now plus ttlSeconds in
        // milliseconds, so a ttl of 0 lapses as soon as the clock moves on.
        CACHE.put(db.name() + ":" + key, new Object[]{value, System.currentTimeMillis() + ttlSeconds * 1000L});
    }

    /**
     * 过期或不存在时返回 null
     */
    public static String get(CacheDbEnum db, String key) {
        String cacheKey = db.name() + ":" + key;
        Object[] entry = CACHE.get(cacheKey);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            // The two-argument remove deletes only this exact entry, so a fresh put that lands in
            // between is kept.
            CACHE.remove(cacheKey, entry);
            return null;
        }
        return (String) entry[0];
    }
}
