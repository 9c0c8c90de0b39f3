package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module's caches kept in this process, by name.
 */
public class LocalCacheUtils {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private LocalCacheUtils() {
    }

    /**
     * The cache of that name, made on first use.
     */
    public static Map<String, Object> cache(String name) {
        return CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /**
     * Builds the caches whose names start with the prefix afresh (empty); "" does so for all of
     * them. Returns how many were emptied.
     */
    public static int cacheBuilder(String prefix) {
        int n = 0;
        for (Map.Entry<String, Map<String, Object>> e : CACHES.entrySet()) {
            if (e.getKey().startsWith(prefix == null ? "" : prefix)) {
                e.getValue().clear();
                n++;
            }
        }
        return n;
    }
}
