/*
 * Tests callback URL signing, the callback list and bill forms, the first-visit warning of the
 * third-party app list, and deleting apps. Before each test, one API is stored along with an
 * enabled basic-auth app and a disabled app. The enabled app has agent 5 with an encoded sign code
 * and status 1, and agent 6 with no code and status 0. Tests either call `CallBackUtil` directly
 * or drive forms with host commands, then check the store and the statistics table through SQL.
 * Several tests store a `userId` config row first, so the app list opens without the warning
 * dialog.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.form.plugin.callback.CallBackInfo;
import kd.bos.openapi.form.plugin.callback.CallBackUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

class CallbacksAndAppListTest extends ThirdAppTestBase {

    /**
     * Primary key of the API whose `urlformat` is the path every expected callback URL is built
     * on.
     */
    private long api;

    /**
     * Primary key of the enabled basic-auth app that owns the callbacks.
     */
    private long app;

    @BeforeEach
    void appWithBasicAuth() {
        api = data("openapi_apilist", "{'urlformat': '/v2/demo/ping'}");
        // The sign code is stored in encoded form through the platform encrypter. The expected
        // signature below is computed from the plain `"code5"`.
        app = data("third_app", "{'number': 'cb', 'name': 'CB', 'enable': '1', 'isbasicauth': true, 'allowallapi': true,"
                + " 'entryentity_basicauth': [{'agentuserid': 5, 'basesigncode': '" + EncrypterFactory.getEncrypter().encode("code5")
                + "', 'basicstatus': '1'}, {'agentuserid': 6, 'basicstatus': '0'}]}");
        // A disabled app that the app F7 must not offer; the bill test expects only `app` as a
        // choice.
        data("third_app", "{'number': 'off', 'enable': '0', 'isbasicauth': true, 'allowallapi': true}");
    }

    @Test
    void callbackUrlsAreSignedFromTheBasicAuthCode() {
        // Expected URLs are the domain context URL plus `/kapi` plus the API path. The sign is
        // added either as the `openApiSign` query parameter or as the path segments
        // `/$/openApiSign/<sign>/`.
        String base = UrlService.getDomainContextUrl() + "/kapi/v2/demo/ping";
        String sign = EncryptUtil.genSignWithAccountId("code5", "100001");
        CallBackInfo info = CallBackUtil.findCallbackUrl("100001", app, 5L, api);
        assertEquals(base + "?openApiSign=" + sign, info.getCommUrl());
        assertEquals(base + "/$/openApiSign/" + sign + "/", info.getPathVarUrl());
        assertEquals("1", info.getStatus());
        // Agent 6 has no sign code and status 0. Instead of a URL, the common URL holds a hint to
        // configure the agent user, the path URL is null and the status is `"0"`.
        info = CallBackUtil.findCallbackUrl(app, 6L, api);
        assertEquals("请检查第三方应用基本认证代理用户是否配置。", info.getCommUrl());
        assertNull(info.getPathVarUrl());
        assertEquals("0", info.getStatus());
        // A null account id throws. API id 42 matches no stored API, so it throws with the id in
        // the message. A null API id gives an empty result rather than an exception.
        assertThrows(OpenApiException.class, () -> CallBackUtil.findCallbackUrl(null, app, 5L, api));
        OpenApiException e = assertThrows(OpenApiException.class, () -> CallBackUtil.findCallbackUrl(app, 5L, 42L));
        assertEquals("cannot find api by apiId:42", e.getMessage());
        assertTrue(CallBackUtil.findCallbackUrl((Long) null).isEmpty());
    }

    @Test
    void newCallbackPicksAnAppAndItsFreeAgentsThenShowsItsUrl() {
        // The list is opened for one API, and a new bill inherits that API id.
        FormView list = host.open("openapi_callbacklist", params("apiid", api));
        run("op new");
        FormView bill = host.top();
        assertEquals(api, Store.toId(value(bill, "apiid")));
        // The F7 results list the choices on offer: only the enabled app, then both of its agents.
        assertEquals(Arrays.asList(app), host.f7("thirdid", app, -1));
        assertEquals(Arrays.asList(5L, 6L), host.f7("agentuserid", 5, -1));
        // Saving opens the success form, which carries the signed callback URL as the
        // `callbackUrl` parameter.
        run("op save");
        FormView success = host.top();
        assertEquals("openapi_success", success.getFormShowParameter().getFormId());
        assertTrue(success.getFormShowParameter().<String>getCustomParam("callbackUrl").contains("?openApiSign="));
        host.close(success);
        host.close(bill);
        // Once the bill and success form close, the list shows the saved callback.
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
        // Agent 5 already has a callback for this API and app, so only agent 6 is still offered.
        run("op new");
        host.f7("thirdid", app, -1);
        assertEquals(Arrays.asList(6L), host.f7("agentuserid", 6, -1));
        // Clearing the app also clears the chosen agent.
        host.f7("thirdid", null, -1);
        assertNull(host.top().getModel().getValue("agentuserid"));
    }

    @Test
    void callbackListShowsStatusAndDeletesSelectedRows() {
        data("openapi_callback", "{'apiid': " + api + ", 'thirdid': " + app + ", 'agentuserid': 5}");
        data("openapi_callback", "{'apiid': " + api + ", 'thirdid': " + app + ", 'agentuserid': 6}");
        FormView list = host.open("openapi_callbacklist", params("apiid", api));
        List<String> status = new ArrayList<>();
        // Each row's status text comes from its agent's basic-auth status: status 1 shows 可用 and
        // status 0 shows 不可用.
        list.getModel().getEntryEntity("entryentity").forEach(row -> status.add(row.getString("agentusername") + "=" + row.getString("status")));
        assertEquals(Arrays.asList("agent5=可用", "agent6=不可用"), status);
        // The path-variable URL ends with `/`, following the format checked in the first test.
        assertTrue(value(list, "pathVarUrl", 0).toString().endsWith("/"));
        // Deleting the selected row removes it both from the list and from the store.
        run("select entryentity 1", "op delete");
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, Store.find("openapi_callback").size());
        // API id 42 matches no stored API. The list reports that the basic-auth key cannot be
        // found and shows no rows.
        data("openapi_callback", "{'apiid': 42, 'thirdid': " + app + ", 'agentuserid': 5}");
        list = host.open("openapi_callbacklist", params("apiid", 42L));
        assertEquals("error: 无法找到基本认证秘钥，请检查第三方应用配置。", last(list));
        assertEquals(0, list.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void firstVisitWarningIsShownUntilAcknowledged() {
        // With no acknowledgement stored, opening the list puts the tips dialog on top. The dialog
        // warns against granting all-API access to untrusted apps.
        host.open("openapi_3rdapps_list", params());
        FormView tips = host.top();
        assertEquals("openapi_3rd_tips", tips.getFormShowParameter().getFormId());
        assertTrue(tips.<Label>getControl("tips").getText().contains("原则上禁止给不受信任的第三方应用授权全部API访问权限"));
        // Pressing OK closes the tips and stores a config row with `common_key` `"userId"` and
        // value `"1"`. After that the list opens directly for this user, while user 6 is warned
        // again.
        host.click("btnok_new");
        assertTrue(tips.isClosed());
        assertEquals("1", Store.find("openapi_common_config", new QFilter("common_key", "=", "userId")).get(0).getString("common_value"));
        assertEquals("openapi_3rdapps_list", host.open("openapi_3rdapps_list", params()).getFormShowParameter().getFormId());
        run("user 6");
        host.open("openapi_3rdapps_list", params());
        assertEquals("openapi_3rd_tips", host.top().getFormShowParameter().getFormId());
    }

    @Test
    void deletingDisabledAppsMovesTheirStatisticsAndDropsTheirCallbacks() {
        long old = data("third_app", "{'number': 'old', 'enable': '0'}");
        data("openapi_callback", "{'apiid': " + api + ", 'thirdid': " + old + ", 'agentuserid': 5}");
        data("openapi_callback", "{'apiid': " + api + ", 'thirdid': " + app + ", 'agentuserid': 5}");
        DB.execute(null, "DELETE FROM t_openapi_statdata_sum", null);
        // The disabled app owns statistics rows of types 1 and 3, and the enabled app owns a type
        // 2 row.
        DB.execute(null, "INSERT INTO t_openapi_statdata_sum (ftype, fthirdid) VALUES (1, ?), (3, ?), (2, ?)", new Object[]{old, old, app});
        data("openapi_common_config", "{'type': 1, 'common_key': 'userId', 'common_value': '1'}");
        FormView list = host.open("openapi_3rdapps_list", params());
        // Both apps are selected, yet only the disabled app's data changes. Its type-1 row is
        // re-keyed to the negated id, its type-3 row keeps the id, and its callback is dropped.
        // The enabled app's row and callback stay.
        run("select " + old + " " + app, "op delete");
        List<String> stats = DB.query(null, "SELECT ftype, fthirdid FROM t_openapi_statdata_sum ORDER BY ftype", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getInt(1) + ":" + rs.getLong(2));
            }
            return out;
        });
        assertEquals(Arrays.asList("1:" + -old, "2:" + app, "3:" + old), stats);
        assertEquals(1, Store.find("openapi_callback").size());
        assertEquals(app, Store.toId(Store.find("openapi_callback").get(0).get("thirdid")));
    }

    @Test
    void aDeleteCancelledLaterKeepsTheStatisticsAndCallbacksOfTheApp() {
        long old = data("third_app", "{'number': 'old', 'enable': '0'}");
        data("openapi_callback", "{'apiid': " + api + ", 'thirdid': " + old + ", 'agentuserid': 5}");
        DB.execute(null, "DELETE FROM t_openapi_statdata_sum", null);
        DB.execute(null, "INSERT INTO t_openapi_statdata_sum (ftype, fthirdid) VALUES (1, ?)", new Object[]{old});
        data("openapi_common_config", "{'type': 1, 'common_key': 'userId', 'common_value': '1'}");
        FormView list = host.open("openapi_3rdapps_list", params());
        // This plugin cancels every operation before it runs, so the delete never happens. The
        // app, its statistics row and its callback all remain.
        list.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                args.setCancel(true);
            }
        });
        run("select " + old, "op delete");
        assertEquals(1, Store.find("third_app", new QFilter("id", "=", old)).size());
        assertEquals(Long.valueOf(old), DB.query(null, "SELECT fthirdid FROM t_openapi_statdata_sum", null, rs -> rs.next() ? rs.getLong(1) : null));
        assertEquals(1, Store.find("openapi_callback").size());
    }

    @Test
    void deletingTheUnitTestAppClearsItsToken() {
        // Creates the app numbered `openapi_unittest` along with a unit-test token. Deleting
        // another app leaves the token in place, while deleting this app clears it.
        new OpenApiTestUtil().createUnittestApp();
        long unit = Store.toId(Store.find("third_app", new QFilter("number", "=", "openapi_unittest")).get(0).getPkValue());
        data("openapi_common_config", "{'type': 1, 'common_key': 'userId', 'common_value': '1'}");
        host.open("openapi_3rdapps_list", params());
        run("select " + app, "op delete");
        assertTrue(new OpenApiTestUtil().getUnitTestToken() != null);
        run("select " + unit, "op delete");
        assertNull(new OpenApiTestUtil().getUnitTestToken());
    }
}
