/*
 * These tests exercise the openapi_testapi form. From the preUrl, isGetMethod and preData
 * parameters it builds either a GET URL with query string or a POST body. The protocol field
 * reshapes the body as JSON, XML or SOAP, and the send button is enabled by environment type and
 * protocol. Sending goes through the gateway with the unit-test app's access token, cached in
 * bos_open_accesstoken under a per-user key. gatewayReady prepares the app, the user's phone and
 * the API records, and the send tests call it before expecting a successful call.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.form.container.Container;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

class OpenApiTestApiPluginTest extends HostTestBase {

    /**
     * Reads the current text of a code editor control. The cast fails if the key names another
     * kind of control.
     */
    private static String text(FormView view, String key) {
        return ((CodeEdit) view.getControl(key)).getText();
    }

    /** The unit-test app, a user with a phone, and two stored APIs: a GET with a path variable and a POST. */
    private void gatewayReady() {
        new OpenApiTestUtil().createUnittestApp();
        // Dropping the cached token makes the next send request a new one.
        DistributeCacheUtil.removeCacheByKey("bos_open_accesstoken", "openapi_unittest_access_token_" + RequestContext.get().getUserId());
        // The token request uses the current user's phone, so the user is saved with one. The last
        // test shows the failure when that record is gone.
        Store.save(Store.fromJson("bos_user", JSON.parseObject("{\"id\":" + RequestContext.get().getUserId() + ",\"phone\":\"13800000000\"}")));
        host.command("data openapi_apilist {\"number\":\"get1\",\"urlformat\":\"/v2/isv/demo/{id}\",\"httpmethod\":\"0\",\"status\":\"1\"}");
        host.command("data openapi_apilist {\"number\":\"post1\",\"urlformat\":\"/v2/isv/save\",\"httpmethod\":\"1\",\"status\":\"1\"}");
        // off1 has status 0 and serves to see the gateway's answer for a disabled API.
        host.command("data openapi_apilist {\"number\":\"off1\",\"urlformat\":\"/v2/isv/off\",\"httpmethod\":\"1\",\"status\":\"0\"}");
    }

    @Test
    void preparesGetUrlPostBodyAndRefusesABadBody() {
        // For a GET, {id} is filled from data.id and the remaining data fields become query
        // parameters. The array ids repeats as ids=1&ids=2, the empty orderBy is left out, and the
        // path gets the /kapi prefix after the domain context URL.
        FormView get = host.open("openapi_testapi", params("preUrl", "/v2/isv/demo/{id}", "isGetMethod", true,
                "preData", "{\"data\":{\"id\":7,\"name\":\"ab\"},\"ids\":[1,2],\"orderBy\":\"\"}"));
        String url = UrlService.getDomainContextUrl() + "/kapi/v2/isv/demo/7?name=ab&ids=1&ids=2";
        assertEquals(url, get.getModel().getValue("url_text"));
        // The built URL is also kept in page cache under GetUrl.
        assertEquals(url, get.getPageCache().get("GetUrl"));
        assertEquals("GET", ((Label) get.getControl("httpmethod")).getText());
        // GET requests hide the protocol choice and collapse the split panel.
        assertEquals(Boolean.FALSE, get.getVisible().get("protocol"));
        assertTrue(((Container) get.getControl("splitpanelap")).isCollapse());

        // For a POST, {code} is filled from the top-level preData field rather than from data. The
        // body is preData reformatted with newlines and tab indents, and the null note is kept.
        FormView post = host.open("openapi_testapi", params("preUrl", "/v2/isv/{code}/save", "isGetMethod", false,
                "preData", "{\"code\":\"c1\",\"data\":{\"name\":\"x\",\"note\":null}}"));
        assertEquals(UrlService.getDomainContextUrl() + "/kapi/v2/isv/c1/save", post.getModel().getValue("url_text"));
        assertEquals("POST", ((Label) post.getControl("httpmethod")).getText());
        assertEquals(JSON.parse("{\"code\":\"c1\",\"data\":{\"name\":\"x\",\"note\":null}}"), JSON.parse(text(post, "jsoncode")));
        assertTrue(text(post, "jsoncode").contains("\n\t\"data\":{\n\t\t\"name\":\"x\",\n\t\t\"note\":null"));

        // A JSON array as preData is rejected with an error. The URL field stays empty, and
        // replacing "null" lets the check accept either an empty or a null value.
        FormView bad = host.open("openapi_testapi", params("preUrl", "/v2/isv/demo/{id}", "isGetMethod", true, "preData", "[1,2]"));
        assertEquals("error: 参数格式错误。", bad.getMessages().get(0));
        assertEquals("", String.valueOf(bad.getModel().getValue("url_text")).replace("null", ""));
    }

    @Test
    void productionKeepsSendDisabledAndProtocolsShapeTheBody() {
        // In a prod environment send stays disabled whatever protocol is chosen.
        host.command("setting env.type prod");
        FormView view = host.open("openapi_testapi", params("preUrl", "/v2/isv/save", "isGetMethod", false,
                "preData", "{\"data\":{\"name\":\"x\"}}", "namespace", "http://x", "wsinputparam", "req"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("send"));
        host.command("set protocol xml");
        // XML wraps the JSON body in the wsinputparam element, with one element per field.
        assertEquals("<req><data><name>x</name></data></req>", text(view, "jsoncode"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("send"));
        host.command("set protocol soap1_1");
        assertEquals("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://x\"><soap:Header/>"
                + "<soap:Body><ns:req><data><name>x</name></data></ns:req></soap:Body></soap:Envelope>", text(view, "jsoncode"));
        host.command("set protocol json");
        assertEquals(Boolean.FALSE, view.getEnabled().get("send"));

        host.command("setting env.type dev");
        // In dev the form leaves send untouched on open, so its enabled map entry is null.
        view = host.open("openapi_testapi", params("preUrl", "/v2/isv/save", "isGetMethod", false, "preData", "{\"a\":1}"));
        assertNull(view.getEnabled().get("send"));
        host.command("set protocol soap1_2");
        // Without wsinputparam, SOAP shows a hint in the editor instead of a body and disables
        // send. Going back to JSON enables it again.
        assertEquals("若要使用soap报文，请填写webService信息的输入参数名。", text(view, "jsoncode"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("send"));
        host.command("set protocol json");
        assertEquals(Boolean.TRUE, view.getEnabled().get("send"));
    }

    @Test
    void sendsWithTheUnitTestAppsTokenAndShowsTheAnswer() {
        gatewayReady();
        // Setting an identity on the openapi_unittest app lets the echoed answer prove which app
        // signed the call.
        Store.find("third_app", new QFilter("number", "=", "openapi_unittest")).forEach(app -> {
            app.set("identity", "id-42");
            Store.save(app);
        });
        FormView get = host.open("openapi_testapi", params("preUrl", "/v2/isv/demo/{id}", "isGetMethod", true,
                "preData", "{\"data\":{\"id\":7},\"size\":10}"));
        // The gateway answer echoes the API number, method, query values, account and app
        // identity, which the following lines read.
        host.click("send");
        assertEquals("success: 调用成功。", get.getMessages().get(0));
        JSONObject data = JSON.parseObject(text(get, "jsonresult")).getJSONObject("data");
        assertEquals("get1", data.getString("api"));
        assertEquals("GET", data.getString("method"));
        assertEquals("10", data.getJSONObject("query").getString("size"));
        assertEquals(RequestContext.get().getAccountId(), data.getString("accountId"));
        assertEquals("id-42", data.getString("identity"));
        // The message pane starts with a newline followed by the trace id.
        assertTrue(text(get, "jsonmessage").startsWith("\ntraceId:"));

        // What gets sent is the editor text at click time. After switching to XML the body is sent
        // as-is with an application/xml content type.
        FormView post = host.open("openapi_testapi", params("preUrl", "/v2/isv/save", "isGetMethod", false, "preData", "{\"a\":1}"));
        ((CodeEdit) post.getControl("jsoncode")).setText("{\"a\":2}");
        host.command("set protocol xml");
        ((CodeEdit) post.getControl("jsoncode")).setText("<a>2</a>");
        host.click("send");
        data = JSON.parseObject(text(post, "jsonresult")).getJSONObject("data");
        assertEquals("<a>2</a>", data.getString("body"));
        assertEquals("application/xml", data.getString("contentType"));

        // A disabled API yields a failure message, and the message pane begins with the gateway's
        // reason.
        FormView off = host.open("openapi_testapi", params("preUrl", "/v2/isv/off", "isGetMethod", false, "preData", "{}"));
        host.click("send");
        assertEquals("error: 调用失败。", off.getMessages().get(0));
        assertTrue(text(off, "jsonmessage").startsWith("off1 is disabled\n"));

        // A URL outside this domain cannot be mapped to an API, so it fails with a
        // parameter-format error.
        host.command("set url_text http://elsewhere.example/kapi/v2/isv/off");
        host.click("send");
        assertEquals("error: 发生异常，调用失败 - 参数格式错误。。", off.getMessages().get(1));
    }

    @Test
    void retriesOnceWithAFreshTokenAndReportsTokenFailures() {
        // Without gatewayReady there is no unit-test app, so fetching the token fails before any
        // call is made.
        FormView view = host.open("openapi_testapi", params("preUrl", "/v2/isv/save", "isGetMethod", false, "preData", "{}"));
        host.click("send");
        assertTrue(view.getMessages().get(0).startsWith("error: 发生异常，调用失败 - 获取accessToken失败，详细信息：getAppToken error:"), view.getMessages().get(0));

        gatewayReady();
        String key = "openapi_unittest_access_token_" + RequestContext.get().getUserId();
        // A stale cached token still ends in success: the call is retried once with a fresh token,
        // which replaces the cached one.
        DistributeCacheUtil.setCacheByKey("bos_open_accesstoken", key, "stale");
        host.click("send");
        assertEquals("success: 调用成功。", view.getMessages().get(1));
        assertTrue(!"stale".equals(DistributeCacheUtil.getCacheByKey("bos_open_accesstoken", key)));

        DistributeCacheUtil.setCacheByKey("bos_open_accesstoken", key, "stale");
        // With the user deleted, the fresh-token request on retry fails and its empty-phone reason
        // is reported.
        Store.delete("bos_user", new QFilter("id", "=", Long.valueOf(RequestContext.get().getUserId())));
        host.click("send");
        assertEquals("error: 发生异常，调用失败 - 获取accessToken失败，详细信息：当前登录用户手机号为空。", view.getMessages().get(2));
    }
}
