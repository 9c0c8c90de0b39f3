package kd.bos.form.plugin.open.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Settings;
import kd.bos.context.RequestContext;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.form.plugin.HostTestBase;

/**
 * Exercises the module's two caches on the test host. For the local cache it checks the rejection
 * of empty keys and null values, overwriting, expiry as the host clock is moved forward, and
 * removal. For the distributed cache it checks that keys carry the current account, so one
 * account's entries are invisible to another.
 */
class CacheUtilsTest extends HostTestBase {

    @Test
    void localCacheKeepsEntriesTwentyMinutes() {
        // An empty key or a null value is refused with false and nothing is stored.
        assertFalse(OpenApiLocalCache.setCacheByKey("", "x"));
        assertFalse(OpenApiLocalCache.setCacheByKey("k", null));
        assertTrue(OpenApiLocalCache.setCacheByKey("k", "v1"));
        assertTrue(OpenApiLocalCache.setCacheByKey("k", "v2"));
        assertEquals("v2", OpenApiLocalCache.getCacheByKey("k"));
        // Moving the host clock offset forward: at 1000 the entry still counts as cached, at 1300
        // it has expired.
        Settings.set("clock.offset", "1000");
        assertTrue(OpenApiLocalCache.checkIsInCache("k"));
        Settings.set("clock.offset", "1300");
        assertFalse(OpenApiLocalCache.checkIsInCache("k"));
        OpenApiLocalCache.setCacheByKey("k", "v3");
        assertTrue(OpenApiLocalCache.removeCacheByKey("k"));
        assertFalse(OpenApiLocalCache.removeCacheByKey(null));
        assertNull(OpenApiLocalCache.getCacheByKey("k"));
    }

    @Test
    void distributedEntriesAreScopedByAccount() {
        RedisCacheUtils.put("42", "save", "cached");
        // Under account 100001 the entry lives in region OpenApi1 under account-kapi-id-key, here
        // 100001-kapi-42-save.
        assertEquals("cached", DistributeCacheUtil.getCacheByKey("OpenApi1", "100001-kapi-42-save"));
        assertEquals("cached", RedisCacheUtils.get("42", "save"));
        try {
            RequestContext.get().setAccountId("200002");
            assertNull(RedisCacheUtils.get("42", "save"));
            RedisCacheUtils.remove("42", "save");
        } finally {
            // Restored in finally so that later tests run under the default account.
            RequestContext.get().setAccountId("100001");
        }
        assertEquals("cached", RedisCacheUtils.get("42", "save"));
        RedisCacheUtils.remove("42", "save");
        assertNull(RedisCacheUtils.get("42", "save"));
    }
}
