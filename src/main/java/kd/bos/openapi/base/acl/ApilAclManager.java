package kd.bos.openapi.base.acl;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * The cached access-control information of APIs, kept per tenant so that calls need not reload
 * it. Changing an API drops its entry, and the next call loads it again.
 */
public class ApilAclManager {

    /**
     * The name of the tenant's cache of API access-control information.
     */
    public static final String CACHE_NAME = "openapi_acl";

    /**
     * The key of one API's entry: this prefix and the API's id.
     */
    public static final String API_INFO = "apiinfo_";

    /**
     * The key of one API's access-control model: this prefix and the API's address.
     */
    public static final String API_URL = "apiurl_";

    /**
     * The key of one app's access-control model: this prefix and the app's id.
     */
    public static final String APP_INFO = "appinfo_";

    private ApilAclManager() {
    }

    private static IAppCache cache() {
        return AppCache.get(RequestContext.get().getTenantCode() + CACHE_NAME);
    }

    /**
     * Drops the cached access-control information of the APIs of those list rows.
     */
    public static void removeApiAclInfoModel(ListSelectedRowCollection rows) {
        IAppCache cache = cache();
        for (ListSelectedRow row : rows) {
            cache.remove(API_INFO + row.getPrimaryKeyValue());
        }
    }

    /**
     * Drops the app's cached access-control model, so the next call reads its authorization afresh.
     */
    public static void removeAppAclModel(String appId) {
        cache().remove(APP_INFO + appId);
    }

    /**
     * Drops the cached access-control model of the API at that address, so the next call reads the
     * saved API afresh.
     */
    public static void removeApiAclModel(String url) {
        cache().remove(API_URL + url);
    }
}
