/*
 * Tests the custom servlet API form by driving it through the test host. Each test opens, copies
 * or edits the form, sends scripted commands (setting, set, item, op, answer, close), then checks
 * model values, control visibility and enabled state, page cache entries, messages and the forms
 * the view asked to open. Store seeds openapi_apilist rows and reads them back, so a test can
 * check both the screen and what was persisted. Messages read as "kind: text". A confirmation ends
 * in a bracketed callback key, and the next "answer" command replies to it.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.url.UrlService;

/**
 * Uses the host and params members inherited from HostTestBase.
 */
class OpenApiCustomServletPluginTest extends HostTestBase {

    /**
     * Builds an openapi_apilist entity from the given JSON fields, saves it and returns the new
     * primary key, which tests pass as the "pk" parameter or to host.copy.
     */
    private static Object api(String json) {
        return Store.save(Store.fromJson("openapi_apilist", JSON.parseObject(json))).getPkValue();
    }

    /**
     * Returns the most recent message, or null when there are none, so each step can check only
     * what it just caused.
     */
    private static String last(FormView view) {
        List<String> m = view.getMessages();
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    /**
     * Returns the last show parameter the view asked to open; with none opened, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static FormShowParameter lastOpened(FormView view) {
        return view.getOpened().get(view.getOpened().size() - 1);
    }

    @Test
    void newAndCopiedApisTakeTheDevelopersPrefixVersionAndGroup() {
        // The developer id and platform version are set before host.open so that the defaults
        // computed when the form opens see them.
        host.command("setting isv.id abc");
        host.command("setting platform.version 8.0");
        // The group is passed to the form by its number "g1", but the form stores the group
        // record, so the assertion compares primary keys.
        Object group = Store.save(Store.fromJson("open_customgroup", JSON.parseObject("{\"number\":\"g1\"}"))).getPkValue();
        FormView view = host.open("openapi_customservlet", params("groupId", "g1"));
        assertEquals("自定义ServletAPI", view.getFormShowParameter().getCaption());
        assertEquals("/v2/abc/", view.getModel().getValue("urlformat"));
        assertEquals("abc", view.getModel().getValue("isvid"));
        assertEquals("8.0", view.getModel().getValue("cosmicver"));
        assertEquals(group, ((DynamicObject) view.getModel().getValue("group")).getPkValue());
        assertEquals("Content-Type", view.getModel().getEntryEntity("headerentryentity").get(0).get("headername"));
        assertEquals("true", view.getPageCache().get("isNew"));
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());

        // The preset number customgroup-sys leaves the group field empty instead of resolving to a
        // record.
        view = host.open("openapi_customservlet", params("groupId", "customgroup-sys"));
        assertEquals("/v2/abc/", view.getModel().getValue("urlformat"));
        assertNull(view.getModel().getValue("group"));

        // The copied API belongs to developer "other", yet the copy takes the current developer's
        // prefix and id and counts as new.
        Object id = api("{\"number\":\"a1\",\"urlformat\":\"/v2/other/a1\",\"isvid\":\"other\"}");
        view = host.copy("openapi_customservlet", id);
        assertEquals("/v2/abc/", view.getModel().getValue("urlformat"));
        assertEquals("abc", view.getModel().getValue("isvid"));
        assertEquals(Boolean.FALSE, view.getVisible().get("pvurlformat"));
        assertEquals("true", view.getPageCache().get("isNew"));
    }

    @Test
    void savedApiShowsLockedWithFullAddressAndNoTestInProduction() {
        host.command("setting env.type prod");
        // Status "1" marks the API as published; production mode is set first so the test button
        // is hidden on open.
        Object id = api("{\"number\":\"a1\",\"urlformat\":\"/v2/isv/a1\",\"isvid\":\"isv\",\"status\":\"1\"}");
        FormView view = host.open("openapi_customservlet", params("pk", id));
        assertEquals(Boolean.FALSE, view.getEnabled().get("number"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("appid"));
        assertEquals(Boolean.FALSE, view.getVisible().get("forbidden"));
        assertEquals(Boolean.FALSE, view.getVisible().get("testapi"));
        assertEquals("bodytab", ((Tab) view.getControl("tabap")).getCurrentTab());
        // Worked example: urlformat "/v2/isv/a1" is shown as the domain context URL followed by
        // "/kapi/v2/isv/a1".
        assertEquals(UrlService.getDomainContextUrl() + "/kapi/v2/isv/a1", view.getModel().getValue("pvurlformat"));
        assertEquals(8, ((ComboEdit) view.getControl("respparamtype")).getComboItems().size());
        // The saved JSON has no header rows, yet the form shows exactly one.
        assertEquals(1, view.getModel().getEntryEntity("headerentryentity").size());
    }

    @Test
    void fieldEditsCheckExamplesHeadersVersionAndAccess() {
        FormView view = host.open("openapi_customservlet", params());
        int row = view.getModel().createNewEntryRow("bodyentryentity");
        // Choosing the Integer type fills the example with "0", which the rejection tip later
        // quotes as the correct format.
        view.getModel().setValue("paramtype", "Integer", row);
        assertEquals("0", view.getModel().getValue("example", row).toString());
        view.getModel().setValue("example", "abc", row);
        assertEquals("tip: 示例数据格式错误, 正确格式为: 0", last(view));
        // A rejected example is cleared; the null-to-empty replacement lets both null and "" pass.
        assertEquals("", String.valueOf(view.getModel().getValue("example", row)).replace("null", ""));
        view.getModel().setValue("example", "12", row);
        // A valid example "12" adds no message, so the count stays at the single earlier tip.
        assertEquals(1, view.getMessages().size());

        // httpmethod "0" shows the query filter tab.
        host.command("set httpmethod 0");
        assertEquals(Boolean.TRUE, view.getVisible().get("queryfiltertab"));
        // A space inside the path makes the request address invalid.
        host.command("set urlformat /v2/isv/a b");
        assertTrue(last(view).startsWith("error: 请求地址格式错误"));
        host.command("set cosmicver 8.x");
        assertEquals("error: 版本号8.x格式错误，应为数字和点，如8.0。", last(view));
        // Third-app-only auth shows the auth control panel and hides the guest option.
        host.command("set isonlythirdappauth true");
        assertEquals(Boolean.TRUE, view.getVisible().get("authcontrol"));
        assertEquals(Boolean.FALSE, view.getVisible().get("allowguest"));
        // Allowing guests switches third-app-only auth off and disables it, so the two cannot both
        // be on.
        host.command("set allowguest true");
        assertEquals(Boolean.FALSE, view.getModel().getValue("isonlythirdappauth"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("isonlythirdappauth"));

        int header = view.getModel().createNewEntryRow("headerentryentity");
        // "content-type" matches the default "Content-Type" row despite the different case, so it
        // is refused and the name is reset to "".
        view.getModel().setValue("headername", "content-type", header);
        assertEquals("tip: Header名称content-type重复。", last(view));
        assertEquals("", view.getModel().getValue("headername", header));
        // A header default value containing a line break is refused.
        view.getModel().setValue("headerdefaultvalue", "a\nb", header);
        assertEquals("tip: Header默认值不能换行。", last(view));
    }

    @Test
    void saveChecksPrefixAddressVersionOwnerAndConfirmsAPublishedApi() {
        host.command("setting isv.id abc");
        // Seeds an API that already owns "/v2/abc/taken" so that address counts as in use.
        api("{\"number\":\"taken\",\"urlformat\":\"/v2/abc/taken\"}");
        FormView view = host.open("openapi_customservlet", params());
        host.command("set number demo1");
        host.command("set urlformat /v2/x/demo");
        // Save checks run one at a time: first the developer prefix, then address uniqueness, then
        // the number's characters, then the version.
        host.command("item bar_save");
        assertEquals("error: 请求地址必须以/v2/{开发商标识}/开头，请重新输入。", last(view));
        host.command("set urlformat /v2/abc/taken");
        host.command("item bar_save");
        assertEquals("error: 请求地址/v2/abc/taken已被其他API使用。", last(view));
        host.command("set urlformat /v2/abc/demo");
        host.command("set number demo-1");
        host.command("item bar_save");
        assertEquals("error: 编码只能由字母、数字和下划线组成。", last(view));
        host.command("set number demo1");
        host.command("set cosmicver 8.x");
        host.command("item bar_save");
        // With an invalid version the save is refused, and the unsaved entity's primary key stays
        // 0.
        assertEquals(0L, view.getModel().getDataEntity().getPkValue());
        host.command("set cosmicver 8.0");
        host.command("item bar_save");
        assertEquals("success: 保存成功", last(view));
        // After the first successful save the operation field is locked.
        assertEquals(Boolean.FALSE, view.getEnabled().get("operation"));

        // Publishing writes status "1" to the stored row, checked by reading it back from Store
        // rather than from the form.
        host.command("op publish");
        assertEquals("1", Store.byId("openapi_apilist", view.getModel().getDataEntity().getPkValue()).getString("status"));
        host.command("item bar_save");
        // Saving a published API first asks for confirmation under the callback key update_api;
        // only answering Yes saves.
        assertEquals("confirm: API已发布，修改后调用方将按新定义调用，是否保存？ [update_api]", last(view));
        host.command("answer Yes");
        assertEquals("success: 保存成功", last(view));
        host.command("op forbidden");
        assertEquals("0", Store.byId("openapi_apilist", view.getModel().getDataEntity().getPkValue()).getString("status"));

        host.command("setting isv.id abc");
        // This API sits under the current developer's prefix but is owned by "other".
        Object theirs = api("{\"number\":\"t1\",\"urlformat\":\"/v2/abc/t1\",\"isvid\":\"other\"}");
        view = host.open("openapi_customservlet", params("pk", theirs));
        host.command("set allowguest true");
        // Changing only the guest flag on the other developer's API still saves.
        host.command("item bar_save");
        assertEquals("success: 保存成功", last(view));
        host.command("set number t2");
        host.command("item bar_save");
        // Changing the number on that API is refused by the ownership check.
        assertEquals("error: 该API属于开发商other，当前开发商abc不能修改。", last(view));
    }

    @Test
    void aNewApiIsListedAndReopensInItsOwnForm() {
        host.command("setting isv.id abc");
        FormView view = host.open("openapi_customservlet", params());
        host.command("set number demo1");
        host.command("set urlformat /v2/abc/demo1");
        host.command("item bar_save");
        Object id = view.getModel().getDataEntity().getPkValue();
        // The list opens on top of the saved form; its first row is the only API this test saved.
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) host.open("openapi_apilist_tmp", params());
        assertEquals(id, list.rows().get(0).getPkValue());
        // Editing from the list opens the API again in the custom servlet form, with the same
        // primary key.
        host.command("edit " + id);
        assertEquals("openapi_customservlet", host.top().getFormShowParameter().getFormId());
        assertEquals(id, host.top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void previewTestAndCallbackFormsOpenWithTheApisData() {
        FormView view = host.open("openapi_customservlet", params());
        host.command("set httpmethod 0");
        int row = view.getModel().createNewEntryRow("bodyentryentity");
        // Sets the row's pid to "0" directly on the entry row before the name and example are
        // filled in.
        view.getModel().getEntryEntity("bodyentryentity").get(row).set("pid", "0");
        view.getModel().setValue("paramname", "id", row);
        view.getModel().setValue("example", "5", row);
        host.command("op bodypreview");
        FormShowParameter preview = lastOpened(view);
        assertEquals("openapi_struct_preview", preview.getFormId());
        assertEquals(ShowType.Modal, preview.getOpenStyle().getShowType());
        // Comparing parsed JSON ignores key order and spacing; the example "5" appears in the
        // preview data as the number 5.
        assertEquals(JSON.parse("{\"id\":5}"), JSON.parse((String) preview.getCustomParam("preData")));
        // isGetMethod is true because httpmethod was set to "0"; the preview also tags the data
        // with service type "2".
        assertEquals(Boolean.TRUE, preview.getCustomParam("isGetMethod"));
        assertEquals("2", preview.getCustomParam("apiServiceType"));
        host.command("close");

        host.command("item testapi");
        // Both testing and callback setup need a saved API and only show a tip on a new one.
        assertEquals("tip: 请先保存API。", last(view));
        host.command("item callbackurl");
        assertEquals("tip: 请先保存API。", last(view));
        view = host.open("openapi_customservlet", params("pk", api("{\"number\":\"a1\",\"urlformat\":\"/v2/isv/a1\",\"status\":\"0\"}")));
        host.command("item testapi");
        // A saved API with status "0" cannot be tested, but its callback list still opens and
        // receives the API's primary key as "apiid".
        assertEquals("tip: 禁用状态无法测试。", last(view));
        host.command("item callbackurl");
        assertEquals("openapi_callbacklist", lastOpened(view).getFormId());
        assertEquals(view.getModel().getDataEntity().getPkValue(), lastOpened(view).getCustomParam("apiid"));
        host.command("close");

        // api_test_type "1" makes testing go through the openapi_unittest test app, which has to
        // be created first.
        host.command("setting api_test_type 1");
        view = host.open("openapi_customservlet", params("pk", api("{\"number\":\"a2\",\"urlformat\":\"/v2/isv/a2\",\"status\":\"1\",\"httpmethod\":\"1\"}")));
        host.command("item testapi");
        // The first test of a published API asks under callback key apitest whether to create the
        // test app; Yes stores one third_app record.
        assertEquals("confirm: API测试需要测试应用openapi_unittest，是否创建？ [apitest]", last(view));
        host.command("answer Yes");
        FormView test = host.top();
        assertEquals("openapi_testapi_l", test.getFormShowParameter().getFormId());
        // The test page opens inside the flex_test panel, which is shown while the page is open
        // and hidden again when it closes.
        assertEquals("flex_test", test.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(Boolean.TRUE, view.getVisible().get("flex_test"));
        assertEquals(1, Store.find("third_app", new kd.bos.orm.query.QFilter("number", "=", "openapi_unittest")).size());
        host.command("close");
        assertEquals(Boolean.FALSE, view.getVisible().get("flex_test"));
        host.command("item testapi");
        // Once the test app exists, a second test opens the test page directly.
        assertEquals("openapi_testapi_l", host.top().getFormShowParameter().getFormId());
    }

    @Test
    void treeLevelsDigestTemplatesAndCloseHints() {
        FormView view = host.open("openapi_customservlet", params());
        int top = view.getModel().createNewEntryRow("bodyentryentity");
        // body_level counts depth from 1, so a new top row is "1", its child "2" and its
        // grandchild "3".
        assertEquals("1", view.getModel().getValue("body_level", top));
        int child = view.getModel().appendEntryRow("bodyentryentity", top);
        int grandchild = view.getModel().appendEntryRow("bodyentryentity", child);
        assertEquals("3", view.getModel().getValue("body_level", grandchild));
        int resp = view.getModel().appendEntryRow("respentryentity", view.getModel().createNewEntryRow("respentryentity"));
        // Response rows follow the same depth count: a child of a top row gets resp_level "2".
        assertEquals("2", view.getModel().getValue("resp_level", resp));

        host.command("set outdigesttemplate #{$data.x}");
        // Clicking the digest template opens an editor that starts with the current text; btnok
        // writes the edited text back to the field.
        host.click("outdigesttemplate");
        FormView digest = host.top();
        assertEquals("openapi_digesttext", digest.getFormShowParameter().getFormId());
        assertEquals("#{$data.x}", digest.getModel().getValue("digest_text"));
        digest.getModel().setValue("digest_text", "#{$data.y}");
        host.click("btnok");
        assertEquals("#{$data.y}", view.getModel().getValue("outdigesttemplate"));

        FormView list = host.open("openapi_apilist_tmp", params());
        Opener opener = new Opener();
        opener.setView(list);
        // The Opener plugin is added to the list view so it receives the close events of child
        // forms opened from that list.
        list.getPlugins().add(opener);
        host.child("openapi_customservlet", params());
        host.command("close");
        // Closing a new, unsaved API form returns "norefresh"; closing a form opened with a
        // primary key returns "refresh".
        assertEquals("norefresh", opener.closed.get(0).getReturnData());
        host.child("openapi_customservlet", params("pk", api("{\"number\":\"a1\",\"urlformat\":\"/v2/isv/a1\"}")));
        host.command("close");
        assertEquals("refresh", opener.closed.get(1).getReturnData());
    }
}
