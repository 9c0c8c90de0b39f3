package kd.bos.openapi.base.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;

/**
 * The tenant's cache of API models, keyed by the API's request URL.
 */
public class ApiUriModelCacheUtil {

    /**
     * The name of the tenant's API model cache.
     */
    public static final String CACHE_NAME = "openapi_apimodel";

    private ApiUriModelCacheUtil() {
    }

    /**
     * Drops the cached model of the API at that request URL.
     */
    public static void removeApiModelCache(String urlformat) {
        AppCache.get(RequestContext.get().getTenantCode() + CACHE_NAME).remove(urlformat);
    }
}
