/*
 * These tests drive the openapi_cloud_update tree-list form. It compares local openapi_apilist
 * records with cloud_api records of cloud FI and lists the cloud APIs that are missing locally
 * (type 1) or newer in the cloud (type 2). Chosen rows can then be sent to openapi_importing. The
 * cloud setup method seeds clouds, apps, objects and APIs on both sides. open stores the form in
 * the view field, and rows reads one entry field from that view, so rows must come after open. The
 * tests cover tree-node filtering, per-condition caching of ids, refresh, the 100-row selection
 * limit, cloud failures and getCloudValue's checks.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.HostTestBase;

class OpenApiCloudUpdatePluginTest extends HostTestBase {

    static {
        // read once when the digest util loads
        System.setProperty("httpclient.readTimeout", "1000");
    }

    private FormView view;

    @BeforeEach
    void cloud() {
        // The array holds JSON and entity name in alternating pairs, and the loop reads it two at
        // a time. The local modify times are 2024-01-01 or 2024-06-01 and the cloud ones are
        // 2024-03-01, so 101, 103 and 106 are newer in the cloud, 102 is newer locally, and 104
        // has no local record.
        String[] local = {
            "{\"id\":11,\"number\":\"FI\"}", "bos_devportal_bizcloud",
            "{\"id\":21,\"number\":\"gl\",\"name\":\"总账\",\"bizcloud\":11}", "bos_devportal_bizapp",
            "{\"id\":22,\"number\":\"ar\",\"name\":\"应收\",\"bizcloud\":11}", "bos_devportal_bizapp",
            "{\"id\":31,\"number\":\"gl_voucher\",\"name\":\"凭证\"}", "bos_entityobject",
            "{\"id\":41,\"number\":\"rpt\",\"name\":\"报表\"}", "openapi_custom_sort",
            "{\"id\":101,\"appid\":21,\"bizobject\":31,\"apiservicetype\":\"0\",\"version\":\"2\",\"stdmodifytime\":\"2024-01-01\"}", "openapi_apilist",
            "{\"id\":102,\"appid\":21,\"bizobject\":31,\"apiservicetype\":\"0\",\"version\":\"2\",\"stdmodifytime\":\"2024-06-01\"}", "openapi_apilist",
            "{\"id\":103,\"appid\":22,\"customsort\":41,\"apiservicetype\":\"2\",\"version\":\"2\",\"stdmodifytime\":\"2024-01-01\"}", "openapi_apilist",
            "{\"id\":106,\"appid\":22,\"apiservicetype\":\"2\",\"version\":\"2\",\"stdmodifytime\":\"2024-01-01\"}", "openapi_apilist",
            "{\"number\":\"app1\",\"publickey\":\"k1\",\"status\":\"B\",\"server_accountid\":\"acc1\"}", "iscr_app_apply",
            "{\"number\":\"app1\",\"publickey\":\"k1\",\"accountid\":\"acc1\"}", "cloud_app"};
        for (int i = 0; i < local.length; i += 2) {
            host.command("data " + local[i + 1] + " " + local[i]);
        }
        cloudApi(101, "\"appCode\":\"gl\",\"objNumber\":\"gl_voucher\",\"nameML\":{\"zh_CN\":\"凭证保存\"},\"httpmethod\":\"1\"");
        cloudApi(102, "\"appCode\":\"gl\",\"objNumber\":\"gl_voucher\"");
        cloudApi(103, "\"appCode\":\"ar\",\"customsortCode\":\"rpt\"");
        cloudApi(104, "\"appCode\":\"gl\",\"objNumber\":\"gl_voucher\",\"name\":\"凭证审核\",\"httpmethod\":\"0\"");
        cloudApi(106, "\"appCode\":\"ar\"");
    }

    /**
     * Every cloud API gets cloud FI, number "api" plus its id and the same 2024-03-01 modify time,
     * merged with the extra fields given.
     */
    private void cloudApi(long id, String fields) {
        host.command("data cloud_api {\"apiId\":" + id + ",\"number\":\"api" + id + "\",\"cloudCode\":\"FI\","
            + "\"stdmodifytime\":\"2024-03-01 10:00:00\"," + fields + "}");
    }

    /**
     * Collects one field from each entryentity row of the current view, in row order.
     */
    private List<Object> rows(String field) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            out.add(row.get(field));
        }
        return out;
    }

    private FormView open() {
        view = host.open("openapi_cloud_update", params());
        return view;
    }

    @Test
    void listsCloudApisNewHereOrNewerThereForTheNodeCachedPerCondition() {
        open();
        // 102 is left out because its local copy is newer. Row types come out as 2, 2, 1, 2.
        assertEquals(Arrays.asList(101L, 103L, 104L, 106L), rows("id"));
        assertEquals(Arrays.asList(2, 2, 1, 2), rows("type"));
        // Only nameML's zh_CN fills the name column, so 104's plain name field shows as an empty
        // string.
        assertEquals(Arrays.asList("凭证保存", "", "", ""), rows("name"));
        // httpmethod "0" shows GET and "1" shows POST, and rows without the field show POST.
        assertEquals(Arrays.asList("POST", "POST", "GET", "POST"), rows("httpmethod"));
        // The first entry-state slot equals 4, the number of listed rows.
        assertEquals(4, view.getModel().getDataEntity().getDataEntityState().getEntryState("entryentity")[0]);

        // The app node filters by appid 22. The filter is cached as JSON, and the node is cached
        // with "allApp" as its parent.
        host.node("app_22");
        assertEquals(Arrays.asList(103L, 106L), rows("id"));
        assertEquals("{\"appid_id\":\"22\"}", view.getPageCache().get("filter"));
        assertEquals("allApp", view.getPageCache().get("app_22"));

        // the ids are cached per condition: a new cloud API shows only once that cache is dropped
        cloudApi(107, "\"appCode\":\"ar\"");
        // Going to another node and back reuses the ids cached for app 22, so 107 stays hidden.
        host.node("app_21");
        host.node("app_22");
        assertEquals(Arrays.asList(103L, 106L), rows("id"));

        // Paging also reuses the cached ids, and afterwards the third entry-state slot holds
        // Integer.MAX_VALUE.
        host.command("page entryentity 1 20");
        assertEquals(Arrays.asList(103L, 106L), rows("id"));
        assertEquals(Integer.MAX_VALUE, view.getModel().getDataEntity().getDataEntityState().getEntryState("entryentity")[2]);

        // the cloud root needs a chosen cloud
        ((TreeView) view.getControl("treeview")).treeNodeClick("x", "");
        // With no cloud chosen, a click on the cloud root only gives this tip.
        assertEquals("tip: 应用树正在加载，请稍后再试。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void cloudPickBuildsItsTreeClicksTheFirstNodeAndRefreshes() {
        open();
        // Picking cloud 11 builds its tree and clicks the first node, app 21 with business object
        // 31, which lists 101 and 104. The cloud id is cached as text.
        host.f7("chcloud", 11);
        TreeView tree = view.getControl("treeview");
        assertEquals("app_21_biz_31", tree.getTreeState().getFocusNode().get("id"));
        assertEquals(Arrays.asList(101L, 104L), rows("id"));
        assertEquals("11", view.getPageCache().get("chcloud"));
        // an app node of the cloud's tree (no parent id of its own) and the all-apps root are heard too
        host.node("app_22");
        assertEquals(Arrays.asList(103L, 106L), rows("id"));

        // cus_0 lists APIs of app 22 that have no custom sort (106), while cus_41 lists those
        // under sort 41 (103).
        host.node("app_22_cus_0");
        assertEquals(Arrays.asList(106L), rows("id"));
        host.node("app_22_cus_41");
        assertEquals(Arrays.asList(103L), rows("id"));
        // An empty parent id marks the cloud root, which lists all four.
        tree.treeNodeClick("x", "");
        assertEquals(Arrays.asList(101L, 103L, 104L, 106L), rows("id"));

        // refresh rebuilds the cloud tree and clicks the parent recorded for the current node
        host.node("app_22_cus_41");
        host.click("btnrefresh");
        // Refresh focuses app_22, the parent recorded for cus_41, and lists its APIs.
        assertEquals("app_22", tree.getTreeState().getFocusNode().get("id"));
        assertEquals(Arrays.asList(103L, 106L), rows("id"));

        // Clearing the cloud restores allApp as the first root node while 101 and 104 stay listed.
        // Clicking allApp then lists all four.
        host.f7("chcloud", null);
        assertEquals("allApp", tree.getNodes().get(0).getId());
        assertEquals(Arrays.asList(101L, 104L), rows("id"));
        host.node("allApp");
        assertEquals(Arrays.asList(101L, 103L, 104L, 106L), rows("id"));
    }

    @Test
    void refreshWithNoCloudOnAllAppsMakesTheRebuiltAppTreeTheRoot() {
        open();
        // The app added after opening appears only once refresh rebuilds the app tree.
        host.command("data bos_devportal_bizapp {\"id\":23,\"number\":\"hr\",\"name\":\"人力\"}");
        host.click("btnrefresh");
        // Reads the rebuilt root from the first OpenApiCloudUpdatePlugin among the view's plugins.
        TreeNode root = ((StandardTreeListPlugin) view.getPlugins().stream()
            .filter(p -> p instanceof OpenApiCloudUpdatePlugin).findFirst().get()).getTreeModel().getRoot();
        assertEquals("allApp", root.getId());
        assertEquals(Arrays.asList("app_21", "app_22", "app_23"),
            root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void updateOpensTheImportFormAndReloadsWhenItReturnsTrue() {
        open();
        // Pressing update with no selection only gives a tip.
        host.click("btnok");
        assertEquals("tip: 请选择API。", view.getMessages().get(0));

        // Rows 0 and 2 are 101 and 104. Their cloud JSON and the from-cloud flag go to the import
        // form titled for updating.
        host.command("select entryentity 0 2");
        host.click("btnok");
        FormShowParameter importing = view.getOpened().get(0);
        assertEquals("openapi_importing", importing.getFormId());
        assertEquals("更新API", importing.getCaption());
        assertTrue(importing.getCustomParam("jsonFromResourceCloud").toString().contains("\"apiId\":101"));
        assertEquals(Boolean.TRUE, importing.getCustomParam("isFromResourceCloud"));

        // the import brings 101 up to date; closing without TRUE keeps the list, TRUE reloads it
        host.command("data openapi_apilist {\"id\":101,\"stdmodifytime\":\"2024-03-01 10:00:00\"}");
        host.command("close false");
        assertEquals(4, rows("id").size());
        host.command("select entryentity 0");
        host.click("btnok");
        host.command("close true");
        assertEquals(Arrays.asList(103L, 104L, 106L), rows("id"));
    }

    @Test
    void overHundredAsksFirstAndSendsTheFirstHundredOnly() {
        // APIs 201 to 301 are 101 cloud APIs with no local copies, so each is listed as type 1.
        for (long id = 201; id <= 301; id++) {
            cloudApi(id, "\"appCode\":\"hr\"");
        }
        open();
        // the cloud drops the first hundred listed: only the 101st selected row is still found there
        for (DynamicObject api : Store.find("cloud_api")) {
            // Every extra API except 301 is marked status D.
            if (api.getLong("apiid") < 301) {
                api.set("status", "D");
                Store.save(api);
            }
        }
        // Rows 4 to 104 are 201 to 301, which is 101 rows. That passes the limit of 100 and raises
        // a confirmation with the CLOUD_UPDATE callback.
        host.command("select entryentity 4-104");
        host.click("btnok");
        assertEquals("confirm: 云更新单次同步限制100条，您的勾选已超量，将先同步前100条数据，是否确定？ [CLOUD_UPDATE]",
            view.getMessages().get(0));
        // No adds no message. Yes sends 201 to 300, all marked D, so the cloud finds none of them
        // and no form opens.
        host.command("answer No");
        assertEquals(1, view.getMessages().size());
        host.click("btnok");
        host.command("answer Yes");
        assertEquals("error: 云端没有找到API信息。", view.getMessages().get(2));
        assertTrue(view.getOpened().isEmpty());
    }

    @Test
    void cloudFailuresShowAsErrors() {
        // The cloud app's key now differs from the applied key "k1", so loading shows the
        // signature error and an empty list.
        host.command("data cloud_app {\"number\":\"app1\",\"publickey\":\"k2\",\"accountid\":\"acc1\"}");
        Store.delete("cloud_app", new kd.bos.orm.query.QFilter("publickey", "=", "k1"));
        open();
        assertEquals("error: signature mismatch", view.getMessages().get(0));
        assertTrue(rows("id").isEmpty());

        // Reopening against an unreachable address reports it as an error message on the form.
        host.command("setting resource.cloud.url http://127.0.0.1:1/");
        open();
        assertEquals("error: 您填写的云端地址无法连接，请填写正确的云端地址。", view.getMessages().get(0));
    }

    @Test
    void cloudValueNeedsAnEnabledApplicationOfThisTenantAndAccount() {
        Store.clear();
        String notEnabled = "云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。";
        // With no application record, or one with status A, getCloudValue throws the not-enabled
        // message.
        assertEquals(notEnabled, assertThrows(OpenApiException.class, () -> OpenApiCloudUpdatePlugin.getCloudValue("phone")).getMessage());
        host.command("data iscr_app_apply {\"status\":\"A\",\"phone\":\"138\"}");
        assertEquals(notEnabled, assertThrows(OpenApiException.class, () -> OpenApiCloudUpdatePlugin.getCloudValue("phone")).getMessage());

        Store.clear();
        RequestContext ctx = RequestContext.get();
        // Status B with the right tenant but a different account gives the mismatch message.
        host.command("data iscr_app_apply {\"status\":\"B\",\"phone\":\"138\",\"tenantid\":\"" + ctx.getTenantId()
            + "\",\"accountid\":\"other\"}");
        assertTrue(assertThrows(OpenApiException.class, () -> OpenApiCloudUpdatePlugin.getCloudValue("phone")).getMessage()
            .startsWith("当前环境的租户ID或账套ID与申请信息不匹配"));

        Store.clear();
        // With tenant and account matching, getCloudValue gives the stored field's value and null
        // for a field the record lacks.
        host.command("data iscr_app_apply {\"status\":\"B\",\"tenantid\":\"" + ctx.getTenantId() + "\",\"accountid\":\""
            + ctx.getAccountId() + "\"}");
        assertNull(OpenApiCloudUpdatePlugin.getCloudValue("phone"));
        assertEquals(ctx.getAccountId(), OpenApiCloudUpdatePlugin.getCloudValue("accountid"));
    }
}
