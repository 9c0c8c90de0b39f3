// Stand-in for the platform: the current request's account, tenant, user and language (settable).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * This stub keeps one context for the whole process, with fixed starting values until a setter
     * changes them; the platform instead binds a context to each request's thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private String accountId = "100001";
    private String tenantId = "openapi";
    private String tenantCode = "openapi";
    private String userId = "1";
    private Lang lang = Lang.zh_CN;
    private String loginIP = "127.0.0.1";
    private String api3rdAppId;
    private final String globalSessionId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The client's context URL with a trailing slash. */
    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/";
    }

    /** The id of the current session (one per host run). */
    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }
}
