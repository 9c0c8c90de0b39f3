/*
 * Thin wrappers that fetch the node-local memory cache for a type and get, put or remove one key
 * in it.
 */
package kd.bos.openapi.base.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * The module's node-local caches in region "OpenAPI", one per type; each entry keeps its own
 * timeout in seconds.
 */
public class LocalCacheUtil {

    private static final String REGION = "OpenAPI";

    private LocalCacheUtil() {
    }

    private static LocalMemoryCache cache(String type) {
        // A fresh config is built on every call, with at most 10000 items and time-to-live turned
        // on so that the timeout given to put applies.
        CacheConfigInfo config = new CacheConfigInfo();
        config.setMaxItemSize(10000);
        config.setTimeToLive(true);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, type, config);
    }

    public static Object getCacheByKey(String type, String key) {
        return cache(type).get(key);
    }

    public static void setCacheByKey(String type, String key, Object value, int timeout) {
        cache(type).put(key, value, timeout);
    }

    public static void removeCacheByKey(String type, String key) {
        cache(type).remove(key);
    }
}
