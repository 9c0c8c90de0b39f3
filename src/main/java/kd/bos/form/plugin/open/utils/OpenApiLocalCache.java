/*
 * Wraps one process-local memory cache, with region "OpenAPI" and name "OpenApiService", for
 * storing objects by string key. Every method fetches the cache through getLocalMemoryCache, so
 * they all share that one cache and the class keeps no instance state.
 */
package kd.bos.form.plugin.open.utils;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;

public class OpenApiLocalCache {

    private static final int CACHE_TIME_OUT = 1200;
    private static final int CACHE_MAX_ITEM_SIZE = 100000;
    private static final int CACHE_MAX_MEM_SIZE = 100;

    private static final String REGION = "OpenAPI";

    private static final String OpenApiService= "OpenApiService";

    /**
     * The config is rebuilt on each call and passed to the get-or-create lookup by region and
     * name; the item count is capped at CACHE_MAX_ITEM_SIZE.
     */
    private static LocalMemoryCache getLocalMemoryCache() {
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
        localConfig.setTimeout(CACHE_TIME_OUT);
        localConfig.setTimeToLive(true);
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(REGION,OpenApiService, localConfig);
    }

    public static boolean checkIsInCache(String key) {
        Object object = getLocalMemoryCache().get(key);
        // A stored null cannot be told apart from a missing key, but setCacheByKey never stores
        // null.
        if(object == null){
            return false;
        }
        return true;
    }

    public static Object getCacheByKey(String key) {
        return getLocalMemoryCache().get(key);
    }

    public static boolean setCacheByKey(String key, Object object) {
        boolean setSuccess = false;
        // An empty key or a null value is refused with false; otherwise the old entry is removed
        // before the new one is put.
        if (StringUtils.isNotEmpty(key) && null != object) {
            getLocalMemoryCache().remove(key);
            getLocalMemoryCache().put(key, object);
            setSuccess = true;
        }
        return setSuccess;
    }

    public static boolean removeCacheByKey(String key) {
        boolean setSuccess = false;
        // Returns true for any non-empty key, whether or not that key was cached.
        if (StringUtils.isNotEmpty(key)) {
            getLocalMemoryCache().remove(key);
            setSuccess = true;
        }
        return setSuccess;
    }

}
