package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.acl.ApilAclManager;

/**
 * Drives the openapi_appauthorize form on the test host, opened either for one app or for a
 * cloud's list of apps. It checks the form's scope labels, its initial forbidden flag, the rows
 * its OK button writes to T_OPEN_APPAUTHORIZE and the ACL cache entry its refresh operation drops.
 * Each test starts from an empty authorization table, and rows() reads the table back as sorted
 * app=flag strings.
 */
class AppAuthorizeTest extends HostTestBase {

    @BeforeEach
    void noRows() {
        // Clears the table before each test so that rows() and Store.find see only what that test
        // wrote.
        DB.execute(null, "DELETE FROM T_OPEN_APPAUTHORIZE", null);
    }

    /**
     * Stores one open_appauthorize_list record; the app id is pasted into the JSON text, so it
     * must not contain a quote.
     */
    private static void authorized(String app, boolean forbidden) {
        Store.save(Store.fromJson("open_appauthorize_list", JSONObject.parseObject("{\"bizapp\":\"" + app + "\",\"isforbidden\":" + forbidden + "}")));
    }

    private static List<String> rows() {
        return DB.query(null, "SELECT FBIZAPP, FISFORBIDDEN FROM T_OPEN_APPAUTHORIZE ORDER BY FBIZAPP", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                // Each row becomes "app=flag", for example a1=1 for a forbidden app.
                out.add(rs.getString(1) + "=" + rs.getString(2));
            }
            return out;
        });
    }

    @Test
    void scopeTextForAnAppOrACloud() {
        FormView view = host.open("openapi_appauthorize", params("type", "app", "appName", "Payroll", "appIds", Arrays.asList("p1")));
        assertEquals("您现在对“Payroll”应用进行授权", view.<Label>getControl("labelap").getText());
        assertEquals("注意：这里如果禁止访问，那么已授权的用户将不能访问开放接口", view.<Label>getControl("labelap1").getText());
        view = host.open("openapi_appauthorize", params("type", "cloud", "appName", "Finance", "appIds", Arrays.asList("f1")));
        assertEquals("您现在对“Finance”下所有应用进行授权", view.<Label>getControl("labelap").getText());
    }

    @Test
    void cloudIsForbiddenOnlyWhenEveryAppIs() {
        // With a1 and a2 forbidden and a3 allowed, the cloud flag is true only for a1,a2; a list
        // with an app that has no row, an empty list and the single-app type all give false.
        authorized("a1", true);
        authorized("a2", true);
        authorized("a3", false);
        assertEquals(true, host.open("openapi_appauthorize", params("type", "cloud", "appIds", Arrays.asList("a1", "a2"))).getModel().getValue("isforbidden"));
        assertEquals(false, host.open("openapi_appauthorize", params("type", "cloud", "appIds", Arrays.asList("a1", "a3"))).getModel().getValue("isforbidden"));
        assertEquals(false, host.open("openapi_appauthorize", params("type", "cloud", "appIds", Arrays.asList("a1", "none"))).getModel().getValue("isforbidden"));
        assertEquals(false, host.open("openapi_appauthorize", params("type", "cloud", "appIds", new ArrayList<>())).getModel().getValue("isforbidden"));
        assertEquals(false, host.open("openapi_appauthorize", params("type", "app", "appIds", Arrays.asList("a1"))).getModel().getValue("isforbidden"));
    }

    @Test
    void okReplacesEachAppsRowAndCloses() {
        // a1 already has an allowed row; after OK with the flag set, each app holds one forbidden
        // row and there are two records in all, so a1's row is replaced rather than added to.
        authorized("a1", false);
        FormView view = host.open("openapi_appauthorize", params("type", "cloud", "appIds", Arrays.asList("a1", "a2")));
        host.command("set isforbidden true");
        host.click("ok");
        assertTrue(view.isClosed());
        assertTrue(view.getMessages().isEmpty());
        assertEquals(Arrays.asList("a1=1", "a2=1"), rows());
        assertEquals(2, Store.find("open_appauthorize_list").size());

        // Opened for an app with no appIds, OK still closes the form and leaves every row
        // unchanged.
        view = host.open("openapi_appauthorize", params("type", "app"));
        host.command("set isforbidden false");
        host.click("ok");
        assertTrue(view.isClosed());
        assertEquals(Arrays.asList("a1=1", "a2=1"), rows());
    }

    @Test
    void operationDropsTheFirstAppsCachedAclModel() {
        // The ACL cache is per tenant, named by tenant code plus the cache name, and its keys are
        // APP_INFO plus the app id.
        IAppCache cache = AppCache.get(RequestContext.get().getTenantCode() + ApilAclManager.CACHE_NAME);
        cache.put(ApilAclManager.APP_INFO + "a1", "model");
        cache.put(ApilAclManager.APP_INFO + "a2", "model");
        host.open("openapi_appauthorize", params("type", "cloud", "appIds", Arrays.asList("a1", "a2")));
        // Refresh removes only the entry of a1, the first listed app; a2's entry stays.
        host.command("op refresh");
        assertNull(cache.get(ApilAclManager.APP_INFO + "a1", String.class));
        assertEquals("model", cache.get(ApilAclManager.APP_INFO + "a2", String.class));
    }
}
