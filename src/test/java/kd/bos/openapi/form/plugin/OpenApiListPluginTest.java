/*
 * Tests the API list page openapi_apilist_tmp: its left tree (all apps, a picked cloud, or custom
 * groups), the filtering it applies to the list, custom group maintenance, batch grouping, and
 * delete and status side effects. It also covers the log, authorization, new, copy, import and
 * cloud update forms the list opens, and exports to dts, zip, pdf and swagger files. Helpers seed
 * rows through Store and read the topmost view from the host, so every assertion reflects whatever
 * form is currently on top. Downloaded files are fetched through their download URLs and cached
 * per URL.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Settings;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.orm.query.QFilter;

class OpenApiListPluginTest extends HostTestBase {

    /**
     * Saves an entity built from JSON and returns its primary key; the cast assumes the key is a
     * Long.
     */
    static long data(String entity, String json) {
        return (Long) Store.save(Store.fromJson(entity, JSON.parseObject(json))).getPkValue();
    }

    /**
     * Seeds a published, synchronous, non-system version-2 API. more must start with a comma and
     * is spliced before the closing brace; a key it repeats, such as status, replaces the default,
     * as in api("b", ",\"status\":\"0\"") giving a disabled API.
     */
    static long api(String name, String more) {
        return data("openapi_apilist", "{\"name\":\"" + name + "\",\"version\":\"2\",\"isasync\":\"0\",\"is_sys_api\":\"0\",\"status\":\"1\"" + more + "}");
    }

    /**
     * Only valid while the list is the topmost view; otherwise the cast fails.
     */
    ListView list() {
        return (ListView) host.top();
    }

    /**
     * Names are sorted so that assertions do not depend on the list's row order.
     */
    List<String> names() {
        return list().rows().stream().map(o -> o.getString("name")).sorted().collect(Collectors.toList());
    }

    List<String> messages() {
        return host.top().getMessages();
    }

    FormShowParameter lastOpened() {
        // Assumes the top view has opened at least one form.
        List<FormShowParameter> opened = host.top().getOpened();
        return opened.get(opened.size() - 1);
    }

    TreeView tree() {
        return host.top().getControl("treeview");
    }

    @Test
    void syncListShowsAppTreeAndHidesAsyncItemsAndSystemApis() {
        long ledger = data("bos_devportal_bizapp", "{\"name\":\"Ledger\"}");
        long pay = data("bos_devportal_bizapp", "{\"name\":\"Pay\"}");
        api("voucher", ",\"appid\":" + ledger);
        // A blank isasync value still counts as synchronous, so "payment" is listed; "system" and
        // "later" are not.
        api("payment", ",\"appid\":" + pay + ",\"isasync\":\" \"");
        api("system", ",\"appid\":" + ledger + ",\"is_sys_api\":\"1\"");
        api("later", ",\"appid\":" + ledger + ",\"isasync\":\"1\"");
        host.open("openapi_apilist_tmp", params());
        TreeNode root = tree().getNodes().get(0);
        assertEquals("allApp", root.getId());
        // Under the allApp root, app nodes have ids "app_" plus the app's primary key and appear
        // in creation order.
        assertEquals(Arrays.asList("app_" + ledger, "app_" + pay), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("listbox *cloudApp=\"\u9ed8\u8ba4\u5206\u7ec4\" custom=\"\u81ea\u5b9a\u4e49\"", host.top().getControl("listboxap").describe());
        for (String key : new String[]{"btnnew", "btndel", "quickcreate", "asyncnew", "aysnccopy", "isasync"}) {
            assertEquals(false, host.top().getVisible().get(key), key);
        }
        assertEquals(Arrays.asList("payment", "voucher"), names());
        host.command("node app_" + ledger);
        assertEquals(Arrays.asList("voucher"), names());

        // visibleSysApi adds system APIs, but the asynchronous one stays hidden.
        host.open("openapi_apilist_tmp", params("visibleSysApi", "true"));
        assertEquals(Arrays.asList("payment", "system", "voucher"), names());
    }

    @Test
    void asyncListShowsItsTipAndOnlyAsyncApis() {
        api("now", "");
        api("later", ",\"isasync\":\"1\"");
        host.open("openapi_apilist_tmp", params("isasync", "true"));
        assertTrue(host.top().getControl("filtercontainerap").describe().contains("\u5f02\u6b65API\u91c7\u7528\u5f02\u6b65\u4f20\u8f93\u65b9\u5f0f"));
        assertEquals(false, host.top().getVisible().get("tblnew"));
        assertEquals(false, host.top().getVisible().get("cloudupdate"));
        // asyncnew has no visibility entry at all, so this list leaves it untouched, unlike the
        // buttons it hides.
        assertNull(host.top().getVisible().get("asyncnew"));
        assertEquals(Arrays.asList("later"), names());
    }

    @Test
    void cloudPickNarrowsTreeAndClicksFirstBusinessObject() {
        long cloud = data("bos_devportal_bizcloud", "{\"name\":\"Finance\"}");
        long ledger = data("bos_devportal_bizapp", "{\"name\":\"Ledger\",\"bizcloud\":" + cloud + "}");
        long other = data("bos_devportal_bizapp", "{\"name\":\"Other\"}");
        long voucher = data("bos_entityobject", "{\"name\":\"Voucher\"}");
        long account = data("bos_entityobject", "{\"name\":\"Account\"}");
        api("voucher save", ",\"apiservicetype\":\"0\",\"appid\":" + ledger + ",\"bizobject\":" + voucher);
        api("account save", ",\"apiservicetype\":\"0\",\"appid\":" + ledger + ",\"bizobject\":" + account);
        api("elsewhere", ",\"apiservicetype\":\"0\",\"appid\":" + other);
        host.open("openapi_apilist_tmp", params());
        host.command("f7 chcloud " + cloud);
        // Worked example: app 5 and object 7 give node "app_5_biz_7". Voucher was created before
        // Account and is focused even though Account sorts first by name.
        String first = "app_" + ledger + "_biz_" + voucher;
        assertEquals(first, tree().getTreeState().getFocusNode().get("id"));
        assertEquals(Arrays.asList("voucher save"), names());
        // The picked cloud id is kept in the app cache under the tenant code joined with the
        // plugin class name, key "openapi_cloudId".
        assertEquals(String.valueOf(cloud), AppCache.get(RequestContext.get().getTenantCode()
                + OpenApiListPlugin.class.getName()).get("openapi_cloudId", String.class));
        host.command("node app_" + ledger);
        assertEquals(Arrays.asList("account save", "voucher save"), names());

        // Clearing the cloud pick rebuilds the full app tree and lists all three APIs again.
        host.command("f7 chcloud");
        assertEquals("allApp", tree().getNodes().get(0).getId());
        assertEquals(3, names().size());
    }

    @Test
    void customGroupsFilterBySubtreeAndSwitchBack() {
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"One\"}");
        long g2 = data("open_customgroup", "{\"number\":\"g2\",\"name\":\"Two\",\"parent\":" + g1 + "}");
        data("open_customgroup", "{\"number\":\"g3\",\"name\":\"Three\"}");
        api("in one", ",\"group\":" + g1);
        api("in two", ",\"group\":" + g2);
        api("loose", "");
        host.open("openapi_apilist_tmp", params());
        host.command("listbox custom");
        assertEquals(true, host.top().getVisible().get("btnnew"));
        assertEquals(false, host.top().getVisible().get("chcloud"));
        // Only top-level groups are direct children of the root; g2 sits under g1.
        assertEquals(Arrays.asList("g3", "g1"), tree().getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        host.command("node g1");
        // A group node lists the APIs of its whole subtree, so g1 shows both its own API and g2's.
        assertEquals(Arrays.asList("in one", "in two"), names());
        host.command("node g2");
        assertEquals(Arrays.asList("in two"), names());

        // a group deleted elsewhere: the refresh rebuilds the tree and the list shows all again
        Store.delete("open_customgroup", new QFilter("number", "=", "g2"));
        host.command("item tblrefresh");
        // Child 1 of the root is g1, and after the refresh g2 no longer appears under it.
        assertFalse(tree().getNodes().get(0).getChildren().get(1).getChildren().stream().anyMatch(n -> "g2".equals(n.getId())));
        assertEquals(3, names().size());

        host.command("listbox cloudApp");
        assertEquals("allApp", tree().getNodes().get(0).getId());
        assertEquals(false, host.top().getVisible().get("btnnew"));
        assertEquals(3, names().size());
    }

    @Test
    void ungroupedNodeListsApisWithoutAGroupAndThoseOfADeletedOne() {
        data("open_customgroup", "{\"number\":\"customgroup-sys\",\"name\":\"Ungrouped\",\"is_preset\":true}");
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"One\"}");
        api("loose", "");
        api("in one", ",\"group\":" + g1);
        host.open("openapi_apilist_tmp", params());
        host.command("listbox custom");
        // The preset customgroup-sys node lists APIs with no group.
        host.command("node customgroup-sys");
        assertEquals(Arrays.asList("loose"), names());
        host.command("node g1");
        // g1 holds an API, so deleting it asks for confirmation; answering Yes moves that API to
        // the ungrouped node.
        host.click("btndel");
        host.command("answer Yes");
        host.command("node customgroup-sys");
        assertEquals(Arrays.asList("in one", "loose"), names());
    }

    @Test
    void groupButtonsCheckRootPresetAndDepth() {
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"One\"}");
        long g2 = data("open_customgroup", "{\"number\":\"g2\",\"name\":\"Two\",\"parent\":" + g1 + "}");
        data("open_customgroup", "{\"number\":\"g3\",\"name\":\"Three\",\"parent\":" + g2 + "}");
        data("open_customgroup", "{\"number\":\"pre\",\"name\":\"Preset\",\"is_preset\":true}");
        host.open("openapi_apilist_tmp", params());
        host.command("listbox custom");
        // Nothing is focused yet, so edit and delete are checked against the root and refused.
        host.click("btnedit");
        host.click("btndel");
        host.command("node pre");
        host.click("btnnew");
        host.click("btnedit");
        host.click("btndel");
        host.command("node g3");
        host.click("btnnew");
        // Six tips in order: edit at the root, delete at the root, new, edit and delete on the
        // preset group, then new under g3, which is already at the third level.
        assertEquals(Arrays.asList("tip: \u8bf7\u9009\u4e2d\u975e\u6839\u8282\u70b9\u3002", "tip: \u6839\u8282\u70b9\u4e0d\u80fd\u5220\u9664\u3002", "tip: \u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u65b0\u589e\u3002",
                "tip: \u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u7f16\u8f91\u3002", "tip: \u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u5220\u9664\u3002", "tip: \u5206\u7ec4\u5c42\u7ea7\u4e0d\u80fd\u8d85\u8fc7\u4e09\u7ea7\u3002"), messages());
        // No refused click opens a form.
        assertTrue(host.top().getOpened().isEmpty());

        host.command("node g2");
        host.click("btnnew");
        // New under g2 passes g2 as current_node; after saving g4 and closing, the tree shows g4
        // under g2 and keeps g2 focused.
        assertEquals("g2", host.top().getFormShowParameter().getCustomParam("current_node"));
        host.command("set number g4");
        host.command("set name Four");
        host.command("op save");
        host.command("close");
        assertEquals("g2", tree().getTreeState().getFocusNode().get("id"));
        assertTrue(tree().find("g4") != null);
        assertEquals("g2", tree().find("g4").getParentid());

        host.click("btnedit");
        // Edit opens the focused group by its primary key with an edit caption.
        assertEquals(g2, ((kd.bos.bill.BillShowParameter) host.top().getFormShowParameter()).getPkId());
        assertEquals("\u7f16\u8f91\u5206\u7ec4", host.top().getFormShowParameter().getCaption());
    }

    @Test
    void deletingGroupMovesItsApisOutAndDeletesTheWholeSubtree() {
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"One\"}");
        long g2 = data("open_customgroup", "{\"number\":\"g2\",\"name\":\"Two\",\"parent\":" + g1 + "}");
        long g3 = data("open_customgroup", "{\"number\":\"g3\",\"name\":\"Three\",\"parent\":" + g2 + "}");
        data("open_customgroup", "{\"number\":\"g5\",\"name\":\"Five\"}");
        long deep = api("deep", ",\"group\":" + g3);
        host.open("openapi_apilist_tmp", params());
        host.command("listbox custom");
        host.command("node g5");
        host.click("btndel");
        // A group with no linked APIs gets the plain delete confirmation under key
        // deletecustomgroup; answering No keeps it.
        assertEquals("confirm: \u662f\u5426\u5220\u9664\u5206\u7ec4\u201cFive\u201d\uff1f [deletecustomgroup]", messages().get(0));
        host.command("answer No");
        assertTrue(tree().find("g5") != null);

        host.command("node g1");
        host.click("btndel");
        // A subtree holding APIs gets a different confirmation that mentions them, under the same
        // key.
        assertEquals("confirm: \u5206\u7ec4\u201cOne\u201d\u5b58\u5728\u5173\u8054API\uff0c\u5220\u9664\u540e\u8be5\u5206\u7ec4\u4e0b\u7684API\u4f1a\u5f52\u5e76\u5230\u672a\u5206\u7ec4\u91cc\uff0c\u662f\u5426\u7ee7\u7eed\uff1f [deletecustomgroup]", messages().get(1));
        host.command("answer Yes");
        // Answering Yes deletes g1 together with its descendants g2 and g3, and clears the group
        // of the API that sat in g3.
        assertTrue(Store.find("open_customgroup", new QFilter("id", "in", Arrays.asList(g1, g2, g3))).isEmpty());
        assertNull(Store.byId("openapi_apilist", deep).get("group"));
        assertEquals(Arrays.asList("g5"), tree().getNodes().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // Focus is reset to an empty node id, so the list shows every API again.
        assertEquals("", tree().getTreeState().getFocusNode().get("id"));
        assertEquals(Arrays.asList("deep"), names());
    }

    @Test
    void batchGroupPutsSelectedApisInThePickedGroup() {
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"One\"}");
        long a = api("a", "");
        long b = api("b", "");
        host.open("openapi_apilist_tmp", params());
        host.command("select " + a + " " + b);
        host.command("op batchgroup");
        ListShowParameter lookup = (ListShowParameter) host.top().getFormShowParameter();
        // Batch grouping opens a lookup list of custom groups; picking g1 and closing applies it
        // to both selected APIs.
        assertTrue(lookup.isLookUp());
        assertEquals("open_customgroup", lookup.getBillFormId());
        host.command("select " + g1);
        host.command("close");
        assertEquals("success: \u6279\u91cf\u5206\u7ec4\u6210\u529f\u3002", messages().get(0));
        for (long id : new long[]{a, b}) {
            DynamicObject o = Store.byId("openapi_apilist", id);
            assertEquals(g1, o.getLong("group"));
            // Each updated API records the current user as modifier.
            assertEquals(RequestContext.get().getCurrUserId(), o.getLong("modifier"));
        }
        // The list selection is cleared after a successful batch grouping.
        assertTrue(list().getSelectedIds().isEmpty());
    }

    @Test
    void deletingDisabledApisRekeysStatisticsAndDropsCallbacks() {
        long a = api("a", ",\"status\":\"0\",\"urlformat\":\"/v2/a\"");
        long b = api("b", ",\"status\":\"0\",\"urlformat\":\"/v2/b\"");
        long on = api("on", ",\"urlformat\":\"/v2/on\"");
        data("openapi_callback", "{\"apiid\":" + a + "}");
        data("openapi_callback", "{\"apiid\":" + b + "}");
        // Statistics rows: b with ftype 1, b with ftype 3, and a with ftype 1.
        DB.execute(null, "INSERT INTO t_openapi_statdata_sum (fapiid, ftype) VALUES (?, 1), (?, 3), (?, 1)", new Object[]{b, b, a});
        // Cached URI models are keyed by urlformat in a cache named after the tenant code plus the
        // cache name constant.
        String cacheName = RequestContext.get().getTenantCode() + ApiUriModelCacheUtil.CACHE_NAME;
        AppCache.get(cacheName).put("/v2/a", "model");
        AppCache.get(cacheName).put("/v2/on", "model");

        // one enabled API in the selection: only the disabled one's cached model goes
        host.open("openapi_apilist_tmp", params());
        host.command("select " + a + " " + on);
        host.command("op delete");
        assertNull(AppCache.get(cacheName).get("/v2/a", Object.class));
        assertEquals("model", AppCache.get(cacheName).get("/v2/on", Object.class));
        // The mixed selection leaves both callbacks in place, and only b is still listed.
        assertEquals(2, Store.find("openapi_callback").size());
        assertEquals(Arrays.asList("b"), names());

        host.command("select " + b);
        host.command("op delete");
        // Only b's ftype 1 row is re-keyed to -b; its ftype 3 row and a's row keep their ids.
        // Example: with a=10 and b=11, the rows ordered by ftype then fapiid read -11, 10, 11.
        assertEquals(Arrays.asList(-b, a, b), DB.query(null, "SELECT fapiid FROM t_openapi_statdata_sum ORDER BY ftype, fapiid", rs -> {
            List<Long> out = new java.util.ArrayList<>();
            while (rs.next()) {
                out.add(rs.getLong(1));
            }
            return out;
        }));
        // Deleting b alone removes b's callback; a's callback, left by the mixed delete, remains.
        assertEquals(a, Store.find("openapi_callback").get(0).getLong("apiid"));
        assertEquals(1, Store.find("openapi_callback").size());
        assertTrue(names().isEmpty());
    }

    @Test
    void statusChangeNeedsOneStatusAndClearsAclCacheOnSuccess() {
        long a = api("a", "");
        long b = api("b", ",\"status\":\"0\"");
        long c = api("c", "");
        host.open("openapi_apilist_tmp", params());
        host.command("item statusch");
        assertEquals("tip: \u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", messages().get(0));
        host.command("select " + a + " " + b);
        host.command("op statusch");
        // Rows with different statuses are refused and no status form opens.
        assertEquals("tip: \u8bf7\u9009\u62e9\u72b6\u6001\u76f8\u540c\u7684\u6570\u636e\u3002", messages().get(1));
        assertTrue(host.top().getOpened().isEmpty());

        String cacheName = RequestContext.get().getTenantCode() + ApilAclManager.CACHE_NAME;
        // Seeds an ACL cache entry for a, which a successful status change must remove.
        AppCache.get(cacheName).put(ApilAclManager.API_INFO + a, "acl");
        host.command("select " + a + " " + c);
        host.command("item statusch");
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals("openapi_apilist_status", p.getFormId());
        // Both selected APIs are published, so the status form receives their keys and the shared
        // status "1".
        assertEquals(Arrays.asList(a, c), p.getCustomParam("pks"));
        assertEquals("1", p.getCustomParam("status"));
        // Closing the status form with true reports success and evicts a's ACL entry.
        host.command("close true");
        assertEquals("success: \u72b6\u6001\u8f6c\u6362\u6210\u529f\u3002", messages().get(2));
        assertNull(AppCache.get(cacheName).get(ApilAclManager.API_INFO + a, Object.class));
        host.command("op statusch");
        host.command("close");
        // Closing without return data gives the no-change tip instead.
        assertEquals("tip: \u65e0\u72b6\u6001\u53d8\u66f4\u3002", messages().get(3));
    }

    @Test
    void logOpensCallLogOfExactlyOneApi() {
        long a = api("a", "");
        long b = api("b", "");
        host.open("openapi_apilist_tmp", params());
        host.command("select " + a + " " + b);
        host.command("item log");
        // The log needs exactly one selected API; two give a tip.
        assertEquals("tip: \u8bf7\u9009\u62e9\u4e00\u6761api\u3002", messages().get(0));
        host.command("select " + a);
        host.command("item log");
        ListShowParameter p = (ListShowParameter) host.top().getFormShowParameter();
        assertEquals("openapi_log_data", p.getBillFormId());
        assertEquals("API\u8c03\u7528\u65e5\u5fd7", p.getCaption());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        QFilter f = p.getListFilterParameter().getQFilters().get(0);
        // The call log list opens in a new main tab, filtered on apiid equal to the selected key.
        assertEquals("apiid = " + a, f.getProperty() + " " + f.getCP() + " " + f.getValue());
    }

    @Test
    void authorizeNeedsAnAppNodeAndFindsItsAuthorization() {
        long ledger = data("bos_devportal_bizapp", "{\"name\":\"Ledger\"}");
        long auth = data("open_appauthorize_list", "{\"bizapp\":\"" + ledger + "\"}");
        host.open("openapi_apilist_tmp", params());
        host.command("item baritemap_authorize");
        // Authorization with no app node focused is refused with a tip about apps.
        assertEquals("tip: \u53ea\u5141\u8bb8\u5bf9\u5e94\u7528\u8fdb\u884c\u64cd\u4f5c\u3002", messages().get(0));
        host.command("node app_" + ledger);
        host.command("item baritemap_authorize");
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals("openapi_appauthorize", p.getFormId());
        assertEquals("Ledger", p.getCustomParam("appName"));
        // appIds is a list of app keys as strings, and the existing authorization record is opened
        // by its primary key.
        assertEquals(Arrays.asList(String.valueOf(ledger)), p.getCustomParam("appIds"));
        assertEquals("app", p.getCustomParam("type"));
        assertEquals(auth, ((kd.bos.bill.BillShowParameter) p).getPkId());

        host.command("close");
        host.command("listbox custom");
        host.command("item baritemap_authorize");
        // In the custom group view, authorization asks for an app node instead.
        assertEquals("tip: \u8bf7\u9009\u62e9\u4e00\u4e2a\u5e94\u7528\u8282\u70b9\u3002", messages().get(1));
    }

    @Test
    void newApiGuideGetsTheNodeAndWidensWhenServletApisAllowed() {
        long ledger = data("bos_devportal_bizapp", "{\"name\":\"Ledger\"}");
        host.open("openapi_apilist_tmp", params());
        host.command("node app_" + ledger);
        host.command("item tblnew");
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals("openapi_apiquide", p.getFormId());
        // The guide receives the focused app's key as a string and a QFilter; its width is left
        // unset.
        assertEquals(String.valueOf(ledger), p.getCustomParam("appid"));
        assertTrue(p.getCustomParam("filter") instanceof QFilter);
        assertNull(p.getOpenStyle().getInlineStyleCss());
        host.command("close");
        Settings.set("isallowservletapi", "true");
        host.command("item tblnew");
        // Once servlet APIs are allowed, the guide opens 900 wide.
        assertEquals("900", host.top().getFormShowParameter().getOpenStyle().getInlineStyleCss().getWidth());
    }

    @Test
    void apiOpensInTheFormOfItsServiceTypeAndClosingRefreshes() {
        long op = api("op", ",\"apiservicetype\":\"0\"");
        long custom = api("custom", ",\"apiservicetype\":\"2\"");
        long script = api("script", ",\"apiservicetype\":\"3\"");
        long servlet = api("servlet", ",\"apiservicetype\":\"4\"");
        host.open("openapi_apilist_tmp", params());
        // Each service type opens its own form: 0 the operation form, 2 the custom form, 3 the
        // script form and 4 the servlet form.
        String[][] cases = {{"" + op, "openapi_apilist"}, {"" + custom, "openapi_customapi"},
            {"" + script, "openapi_scriptapi"}, {"" + servlet, "openapi_customservlet"}};
        for (String[] c : cases) {
            FormView bill = host.edit(c[0]);
            assertEquals(c[1], bill.getFormShowParameter().getFormId());
            assertEquals(Long.valueOf(c[0]), bill.getModel().getDataEntity().getPkValue());
            host.command("close");
        }
        int refreshes = list().getRefreshes();
        host.edit(op);
        // Closing with "norefresh" leaves the list's refresh count unchanged.
        host.command("close \"norefresh\"");
        assertEquals(refreshes, list().getRefreshes());
        // a saved API's own form hands the list "refresh" on close
        host.edit("" + servlet);
        host.command("close");
        assertEquals(refreshes + 1, list().getRefreshes());
    }

    @Test
    void newAsyncApisOpenTheirTypeFormFlaggedAsync() {
        host.open("openapi_apilist_tmp", params("isasync", "true"));
        // Each new button passes its service type and isasync as strings and opens in a new main
        // tab.
        String[][] cases = {{"operationnew", "openapi_apilist", "0"}, {"pluginnew", "openapi_customapi", "2"}, {"scriptnew", "openapi_scriptapi", "3"}};
        for (String[] c : cases) {
            host.command("op " + c[0]);
            FormShowParameter p = host.top().getFormShowParameter();
            assertEquals(c[1], p.getFormId());
            assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
            assertEquals(c[2], p.getCustomParam("apiservicetype"));
            assertEquals("true", p.getCustomParam("isasync"));
            host.command("close");
        }
    }

    @Test
    void quickCreateCopiesAPickedSyncApiAsAsync() {
        long script = api("script", ",\"apiservicetype\":\"3\"");
        api("servlet", ",\"apiservicetype\":\"4\"");
        api("ai", ",\"apiservicetype\":\"1\"");
        api("old", ",\"apiservicetype\":\"0\",\"version\":\"1\"");
        api("async", ",\"apiservicetype\":\"0\",\"isasync\":\"1\"");
        host.open("openapi_apilist_tmp", params("isasync", "true"));
        host.command("op quickcreate");
        // Quick create only offers APIs that are version 2, synchronous and of a type other than 1
        // or 4; here that leaves only "script".
        assertEquals(Arrays.asList("script"), names());
        host.command("select " + script);
        host.command("close");
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals("openapi_scriptapi", p.getFormId());
        assertEquals(script, host.top().getModel().getDataEntity().getPkValue());
        // The picked API opens in its own form with its primary key, flagged as a copy and as
        // asynchronous.
        assertEquals(Boolean.TRUE, p.getCustomParam("iscopy"));
        assertEquals("3", p.getCustomParam("apiservicetype"));
        assertEquals("true", p.getCustomParam("isasync"));
    }

    @Test
    void importAndCloudUpdateOpenTheirFormsAndRefreshOnReturn() {
        ListView list = (ListView) host.open("openapi_apilist_tmp", params());
        host.command("op importapi");
        assertEquals("openapi_import", host.top().getFormShowParameter().getFormId());
        // Closing the import form with true hands the list return data.
        host.command("close true");
        // the cloud update page reads its HTTP read timeout once a run; the resource cloud tests expect 1000 ms
        Settings.set("httpclient.readTimeout", "1000");
        host.command("op cloudupdate");
        ListShowParameter p = (ListShowParameter) host.top().getFormShowParameter();
        assertEquals("openapi_cloud_update", p.getFormId());
        assertEquals("openapi_apilist", p.getBillFormId());
        assertEquals("\u4e91\u66f4\u65b0", p.getCaption());
        int refreshes = list.getRefreshes();
        host.command("close");
        // Closing the cloud update list refreshes the API list at least once.
        assertTrue(list.getRefreshes() > refreshes);
    }

    /** The name and text of the n-th file the top view downloaded (from 1). */
    final java.util.Map<String, String[]> files = new java.util.HashMap<>();

    String[] downloaded(int n) {
        // n counts from 1 over the top view's downloads, in download order.
        return files.computeIfAbsent(host.top().getDownloads().get(n - 1), this::fetch);
    }

    /** A one-time URL gives its file once. */
    String[] fetch(String url) {
        // A disposable URL resolves to a stored path; if take returns null, the URL itself is used
        // as the temp file cache key.
        kd.bos.attachment.DisposableUrlParam once = kd.bos.servicehelper.AttachmentServiceHelper.take(url);
        kd.bos.cache.TempFileCache.TempFile f = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .get(once != null ? once.getPath() : url);
        // Bytes are decoded as UTF-8 text; for PDF files the tests only check the leading "%PDF".
        return new String[]{f.name, new String(f.bytes, java.nio.charset.StandardCharsets.UTF_8)};
    }

    /**
     * Returns {app key, "save" key, "query" key}: two operation APIs with httpmethod "0" under one
     * app, with numbers s1 and q1.
     */
    long[] exportable() {
        long app = data("bos_devportal_bizapp", "{\"name\":\"Ledger\"}");
        String more = ",\"apiservicetype\":\"0\",\"httpmethod\":\"0\",\"appid\":" + app;
        return new long[]{app, api("save", more + ",\"number\":\"s1\",\"urlformat\":\"/v2/gl/save\""),
            api("query", more + ",\"number\":\"q1\",\"urlformat\":\"/v2/gl/query\"")};
    }

    @Test
    void exportWritesDtsOrZipNamedAfterTheFocusedAppAndStopsAbove100() {
        long[] ids = exportable();
        host.open("openapi_apilist_tmp", params());
        host.command("select " + ids[1]);
        host.command("op exportapi");
        // A single API exports as a dts file named after its name and number.
        assertTrue(downloaded(1)[0].matches("API\u670d\u52a1_save\\(s1\\)_.*\\.dts"), downloaded(1)[0]);
        host.command("node app_" + ids[0]);
        host.command("select " + ids[1] + " " + ids[2]);
        host.command("op exportzip");
        // With an app node focused, the zip name carries the entity name and the app's name.
        assertTrue(downloaded(2)[0].matches("API\u670d\u52a1\\(openapi_apilist\\)_Ledger_.*\\.zip"), downloaded(2)[0]);

        Object[] many = new Object[101];
        java.util.Arrays.fill(many, String.valueOf(ids[1]));
        // The same key repeated 101 times is enough, so the limit counts selected entries, not
        // distinct APIs.
        list().select(Arrays.asList(many));
        host.command("op exportapi");
        assertEquals("tip: \u5bfc\u51fa\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7100\u6761\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", messages().get(0));
        // The refused export adds no download.
        assertEquals(2, host.top().getDownloads().size());
    }

    @Test
    void pdfExportsOneDirectlyAndSeveralMergedOrApartUpTo500() {
        long[] ids = exportable();
        host.open("openapi_apilist_tmp", params());
        host.command("select " + ids[1]);
        host.command("op exportpdf");
        assertEquals("save.pdf", downloaded(1)[0]);
        assertTrue(downloaded(1)[1].startsWith("%PDF"));
        host.command("select " + ids[1] + " " + ids[2]);
        host.command("op exportpdf");
        // More than one API asks whether to merge into one file, under callback key exportpdf.
        assertEquals("confirm: \u662f\u5426\u5408\u5e76\u5bfc\u51fa\u52fe\u9009\u7684API\u6587\u6863\uff1f [exportpdf]", messages().get(0));
        host.command("answer Yes");
        // A merged export gets a name made only of digits.
        assertTrue(downloaded(2)[0].matches("\\d+\\.pdf"));
        host.command("op exportpdf");
        host.command("answer No");
        // Answering No gives one file per API, named after the API, in selection order.
        assertEquals(Arrays.asList("save.pdf", "query.pdf"), Arrays.asList(downloaded(3)[0], downloaded(4)[0]));

        Object[] many = new Object[501];
        java.util.Arrays.fill(many, String.valueOf(ids[1]));
        list().select(Arrays.asList(many));
        host.command("op exportpdf");
        host.command("answer Yes");
        // Over 500 entries, the limit tip appears only after the merge question is answered, and
        // no file is added.
        assertEquals("tip: \u5bfc\u51fa\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7500\u6761\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", messages().get(messages().size() - 1));
        assertEquals(4, host.top().getDownloads().size());
    }

    @Test
    void swaggerExportNeedsRowsAndDownloadsTheDocument() {
        long[] ids = exportable();
        host.open("openapi_apilist_tmp", params());
        host.command("item exportswagger");
        // Without a selection, the toolbar item and the operation each give their own tip.
        assertEquals("tip: \u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", messages().get(0));
        host.command("op exportswagger");
        assertEquals("tip: \u8bf7\u9009\u62e9\u8981\u5bfc\u51fa\u7684\u6570\u636e\u3002", messages().get(1));
        host.command("select " + ids[1]);
        host.command("item exportswagger");
        assertEquals("openApi_swagger.json", downloaded(1)[0]);
        // The swagger document lists the API's path with the "/kapi" prefix in front of its
        // urlformat.
        assertTrue(JSON.parseObject(downloaded(1)[1]).getJSONObject("paths").containsKey("/kapi/v2/gl/save"));
    }
}
