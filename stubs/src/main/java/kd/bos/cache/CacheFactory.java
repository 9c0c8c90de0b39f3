// Stand-in for the platform: hands out the local caches by region and type. The setting clock.offset (seconds) moves their clock on.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private static final TempFileCache TEMP_FILES = new TempFileCache();

    private final Map<String, LocalMemoryCache> locals = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    static long now() {
        return System.currentTimeMillis() + Long.getLong("clock.offset", 0L) * 1000L;
    }

    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return locals.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
    }

    /** Empties every cache (stand-in only: a fresh host). */
    public synchronized void clear() {
        locals.clear();
    }
}
