/*
 * Exercises OpenApiTestUtil, which keeps a unit-test third app numbered openapi_unittest and
 * fetches gateway access tokens for it. Each test starts with the local cache rebuilt and user 1
 * stored with a phone, because the token call reports an error for a user without one. The tests
 * check that the app is created once and allows all APIs, that its token differs from the stored
 * syspwd, that tokens are cached until forced, and how a wrong token or a missing phone fails.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.orm.query.QFilter;

class OpenApiTestUtilTest extends HostTestBase {

    private final OpenApiTestUtil util = new OpenApiTestUtil();

    @BeforeEach
    void userWithPhone() {
        LocalCacheUtils.cacheBuilder("");
        RequestContext.get().setUserId("1");
        Store.save(Store.fromJson("bos_user", com.alibaba.fastjson.JSON.parseObject("{'id': 1, 'phone': '13800000000'}")));
    }

    private static List<DynamicObject> unitApps() {
        return Store.find("third_app", new QFilter("number", "=", "openapi_unittest"));
    }

    @Test
    void unitTestAppIsCreatedOnceWithItsSecretKeptAside() {
        // Before any app exists there is no token, and the check reports no3rdApp.
        assertNull(util.getUnitTestToken());
        assertEquals("no3rdApp", util.checkIsHasApitest3rdApp());
        util.createUnittestApp();
        DynamicObject app = unitApps().get(0);
        assertEquals("1", app.get("enable"));
        assertEquals(true, app.getBoolean("allowallapi"));
        String token = util.getUnitTestToken();
        // The token has 32 characters and differs from the app's syspwd. A common-config row of
        // type 6 holds a value with an {enc} prefix.
        assertEquals(32, token.length());
        assertNotEquals(token, app.getString("syspwd"));
        assertTrue(Store.find("openapi_common_config", new QFilter("type", "=", 6)).get(0).getString("common_value").startsWith("{enc}"));
        assertEquals("has3rdApp", util.checkIsHasApitest3rdApp());
        assertEquals(token, util.getUnitTestToken());
        // A second create keeps a single app.
        util.createUnittestApp();
        assertEquals(1, unitApps().size());
        app = unitApps().get(0);
        // Setting the app's identity exposes it as a single x-acgw-identity header.
        app.set("identity", "gw-1");
        Store.save(app);
        assertEquals(java.util.Collections.singletonMap("x-acgw-identity", "gw-1"), util.getIdentityByThirdApp());
    }

    @Test
    void creatingTheExistingAppAgainKeepsItsSecretUsable() throws Exception {
        util.createUnittestApp();
        String token = util.getUnitTestToken();
        // Re-creating the existing app keeps the same token, and that token can still fetch an
        // access token.
        util.createUnittestApp();
        assertEquals(token, util.getUnitTestToken());
        assertNotNull(util.getAccessTokenByAppIdFocus().get("access_token"));
    }

    @Test
    void accessTokenComesFromTheGatewayAndIsCached() throws Exception {
        util.createUnittestApp();
        Map<String, Object> first = util.getAccessTokenByAppId();
        assertNotNull(first.get("access_token"));
        // A second plain call returns an equal, cached map, while the forced call fetches a
        // different token.
        assertEquals(first, util.getAccessTokenByAppId());
        Map<String, Object> forced = util.getAccessTokenByAppIdFocus();
        assertNotNull(forced.get("access_token"));
        assertNotEquals(first.get("access_token"), forced.get("access_token"));
    }

    @Test
    void wrongSecretOrNoPhoneGivesNoToken() throws Exception {
        util.createUnittestApp();
        // With a wrong token the forced call returns no token and an error text under "request".
        // checkIsHasApitest3rdApp then replaces the wrong token, so a forced fetch works again.
        util.setUnitTestToken("wrong");
        Map<String, Object> res = util.getAccessTokenByAppIdFocus();
        assertNull(res.get("access_token"));
        assertTrue(res.get("request").toString().startsWith("getAppToken error:, response:"), res.toString());
        assertEquals("has3rdApp", util.checkIsHasApitest3rdApp());
        assertNotEquals("wrong", util.getUnitTestToken());
        assertNotNull(util.getAccessTokenByAppIdFocus().get("access_token"));
        // User 2 has no stored phone, so the token call reports that the current user's phone
        // number is empty; the finally block restores user 1.
        RequestContext.get().setUserId("2");
        try {
            assertEquals("当前登录用户手机号为空", util.getAccessTokenByAppIdFocus().get("request"));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }
}
