/*
 * Reads, writes and removes string values in the distributed cache under cache type "OpenApi1".
 * Keys are scoped by the current request's account, so different accounts do not share entries.
 */
package kd.bos.form.plugin.open.utils;

import kd.bos.context.RequestContext;
import kd.bos.openapi.base.util.DistributeCacheUtil;

public class RedisCacheUtils {


    private static String CacheType = "OpenApi1";


    public static void remove(String apiId, String operateType) {
        String cacheKey = getCacheKey(apiId, operateType);
        //redis 缓存
        DistributeCacheUtil.removeCacheByKey(CacheType, cacheKey);
    }

    static String get(String apiId, String operateType) {
        String cacheKey = getCacheKey(apiId, operateType);
        //redis 缓存
        return DistributeCacheUtil.getCacheByKey(CacheType, cacheKey);
    }

    static void put(String apiId, String operateType, String value) {
        String cacheKey = getCacheKey(apiId, operateType);
        //redis 缓存
        DistributeCacheUtil.setCacheByKey(CacheType, cacheKey, value);
    }

    /**
     * Needs a current RequestContext. For example, account "A1", apiId "100" and operateType
     * "save" give the key "A1-kapi-100-save".
     */
    private static String getCacheKey(String apiId, String operateType) {
        String cacheKeyPrefix = RequestContext.get().getAccountId()+"-kapi-";
        return cacheKeyPrefix + apiId + "-" + operateType;
    }
}
