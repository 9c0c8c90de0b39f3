package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Values cached by type and key with a time to live. This node's copy is one of the local caches,
 * named "distribute_" plus the type.
 */
public class DistributeCacheUtil {

    private DistributeCacheUtil() {
    }

    private static Map<String, Object> region(String type) {
        return LocalCacheUtils.cache("distribute_" + type);
    }

    /**
     * The cached value, or null when there is none or it has expired.
     */
    public static String getCacheByKey(String type, String key) {
        Object[] entry = (Object[]) region(type).get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            region(type).remove(key);
            return null;
        }
        return (String) entry[0];
    }

    /**
     * Caches the value with no time limit.
     */
    public static void setCacheByKey(String type, String key, String value) {
        region(type).put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public static void setCacheByKey(String type, String key, String value, int timeout, TimeUnit unit) {
        region(type).put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public static void removeCacheByKey(String type, String key) {
        region(type).remove(key);
    }
}
