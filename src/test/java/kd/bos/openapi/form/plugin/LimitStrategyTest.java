/*
 * Tests the limit-strategy form, its list and LimitFlowRuleUtil against the in-memory
 * FlowRuleStore. A strategy is built through host commands, and saving it turns each row into a
 * rule string of the form resource, count, interval in seconds and app. The rule set can change on
 * save, on delete, through the list's sync item, or when the user acknowledges the tip form that
 * the list opens until a type-11 config row under key limit exists. The tests also cover save
 * checks: the breaker setting, the interval value, resources already used by another strategy and
 * a single anonymous strategy.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.eye.api.armor.FlowRuleStore;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.form.plugin.rule.LimitFlowRuleUtil;
import kd.bos.orm.query.QFilter;

class LimitStrategyTest extends HostTestBase {

    /**
     * Resource prefix for third-party apps; an app id or the word anonymous follows it.
     */
    private static final String THIRD = "openapi:100001:third:";

    private long app(String number, String enable) {
        return (Long) Store.save(Store.fromJson("third_app", JSONObject.parseObject("{\"number\":\"" + number + "\",\"enable\":\"" + enable + "\"}"))).getPkValue();
    }

    private void ackTip() {
        // Writes the same type-11 config row under key limit that acknowledging the tip creates,
        // before the test opens the list.
        Store.save(Store.fromJson("openapi_common_config", JSONObject.parseObject("{\"type\":11,\"common_key\":\"limit\"}")));
    }

    private static List<String> rules() {
        return FlowRuleStore.rules().stream().map(FlowRuleVo::toString).collect(Collectors.toList());
    }

    /** Opens a new strategy of type 0 with one row per app; the breaker is on. */
    private FormView strategy(String number, int interval, long... apps) {
        Settings.set("breaker.enable", "true");
        FormView view = host.open("openapi_limit_strategy", params());
        host.command("set number " + number);
        host.command("set count 50");
        host.command("set statinterval " + interval);
        // Each app gets its own new row, and the app is picked into that row by index.
        for (int i = 0; i < apps.length; i++) {
            host.command("addrow limitentryentity");
            host.f7("third", apps[i], i);
        }
        return view;
    }

    @Test
    void tipOpensUntilAcknowledgedAndReportsTheSync() {
        long a = app("a1", "1");
        strategy("S1", 10, a).invokeOperation("save");
        // Clearing the store means any rule seen after this comes from the tip's sync, not from
        // the save.
        FlowRuleStore.clear();
        FormView list = host.open("openapi_limit_strategy_list", params());
        FormView tip = host.top();
        assertEquals("openapi_limit_tips", tip.getFormShowParameter().getFormId());
        assertTrue(tip.<kd.bos.form.control.Label>getControl("tips").getText().endsWith("点击下方按钮【我已知悉】即可自动同步。"));
        // Acknowledging closes the tip, reports a successful sync on the list, pushes the saved
        // strategy's rule and stores common_value 1 on the config row.
        host.click("btnok_new");
        assertEquals(list, host.top());
        assertEquals("success: 限流策略同步成功。", list.getMessages().get(0));
        assertEquals(Arrays.asList(THIRD + a + " count=50 interval=10s app=default"), rules());
        DynamicObject config = Store.find("openapi_common_config", new QFilter("common_key", "=", "limit")).get(0);
        assertEquals("1", config.getString("common_value"));
        assertEquals(11, config.getInt("type"));

        // Once the config row exists, opening the list goes straight to the list instead of the
        // tip.
        host.open("openapi_limit_strategy_list", params());
        assertEquals("openapi_limit_strategy_list", host.top().getFormShowParameter().getFormId());
    }

    @Test
    void tipClosedWithoutAcknowledgingTellsNothingAndFailedSyncIsReported() {
        FormView list = host.open("openapi_limit_strategy_list", params());
        // Closing the tip without acknowledging posts no message and writes no config row.
        host.command("close");
        assertTrue(list.getMessages().isEmpty());
        assertTrue(Store.find("openapi_common_config").isEmpty());

        // A stored strategy whose rows cannot be read makes the sync fail after the row is written.
        Store.save(Store.fromJson("openapi_limit_strategy", JSONObject.parseObject("{\"number\":\"bad\",\"count\":\"many\",\"limitentryentity\":[{\"resource\":\"r\"}]}")));
        list = host.open("openapi_limit_strategy_list", params());
        host.click("btnok_new");
        assertEquals("tip: 限流策略同步异常。", list.getMessages().get(0));
        // The config row is still written even though the sync reported an error.
        assertEquals(1, Store.find("openapi_common_config").size());
    }

    @Test
    void manualSyncPushesAllRulesOnlyWhenStrategiesExist() {
        ackTip();
        FormView list = host.open("openapi_limit_strategy_list", params());
        // With no strategies stored, sync posts no message at all.
        host.item("sync");
        assertTrue(list.getMessages().isEmpty());
        long a = app("a1", "1");
        long b = app("a2", "1");
        strategy("S1", 1, a, b).invokeOperation("save");
        FlowRuleStore.clear();
        list = host.open("openapi_limit_strategy_list", params());
        host.item("sync");
        assertEquals("success: 限流策略同步成功。", list.getMessages().get(0));
        // S1 has two app rows, so the sync pushes two rules.
        assertEquals(2, rules().size());
    }

    @Test
    void deletingStrategiesRetiresTheirRulesOnce() {
        ackTip();
        long a = app("a1", "1");
        FormView s1 = strategy("S1", 10, a);
        s1.invokeOperation("save");
        Object id1 = s1.getModel().getValue("id");
        // S2 has no rows, so only S1's one rule exists.
        FormView s2 = strategy("S2", 10);
        s2.invokeOperation("save");
        Object id2 = s2.getModel().getValue("id");
        assertEquals(1, rules().size());

        FormView list = host.open("openapi_limit_strategy_list", params());
        host.command("select " + id1);
        host.command("op delete");
        // Deleting S1 removes the rule for app a.
        assertTrue(rules().isEmpty());
        assertTrue(list.getMessages().contains("success: 删除成功"));

        // The app's limit comes back in a new strategy; deleting a strategy without rows keeps it.
        strategy("S3", 10, a).invokeOperation("save");
        // Closing the S3 form brings the list back to the top, so the next select and delete act
        // on the list.
        host.command("close");
        assertEquals(list, host.top());
        host.command("select " + id2);
        host.command("op delete");
        // S2 never held app a, so deleting it leaves the rule that S3 added.
        assertEquals(1, rules().size());
    }

    @Test
    void pickerLeavesOutAppsOnOtherRowsAndDisabledOnes() {
        long a = app("a1", "1");
        long off = app("a2", "0");
        long c = app("a3", "1");
        strategy("S1", 10, a);
        host.command("addrow limitentryentity");
        // Passing null asks for the candidates: a is already on row 0 and off is disabled, so only
        // c remains.
        assertEquals(Arrays.asList(c), host.f7("third", null, 1));
        assertThrows(IllegalArgumentException.class, () -> host.f7("third", off, 1));
        assertThrows(IllegalArgumentException.class, () -> host.f7("third", a, 1));
    }

    @Test
    void layoutFollowsLimitTypeAndPickFillsResource() {
        Settings.set("breaker.enable", "true");
        FormView view = host.open("openapi_limit_strategy", params());
        assertEquals(false, view.getVisible().get("api"));
        assertEquals("1", view.getModel().getValue("flowcontrolenable"));
        host.command("addrow limitentryentity");
        // Switching resourcetype to 1 clears the rows, shows the api column and hides thirdname.
        host.command("set resourcetype 1");
        assertEquals(0, view.getModel().getEntryEntity("limitentryentity").size());
        assertEquals(true, view.getVisible().get("api"));
        assertEquals(false, view.getVisible().get("thirdname"));
        host.command("addrow limitentryentity");
        long api = (Long) Store.save(Store.fromJson("openapi_apilist", JSONObject.parseObject("{\"number\":\"api1\"}"))).getPkValue();
        host.f7("api", api, 0);
        // Picking an API fills the row's resource with the api prefix plus the API's key, and
        // limitapp with default.
        assertEquals("openapi:100001:api:" + api, view.getModel().getValue("resource", 0));
        assertEquals("default", view.getModel().getValue("limitapp"));
        host.command("set resourcetype 2");
        // Resourcetype 2 disables advconap.
        assertEquals(false, view.getEnabled().get("advconap"));

        Settings.set("breaker.enable", "false");
        host.open("openapi_limit_strategy", params());
        assertEquals("0", host.top().getModel().getValue("flowcontrolenable"));
    }

    @Test
    void closingAChangedStrategyAsksNothing() {
        FormView view = strategy("S1", 10);
        host.command("close");
        assertTrue(view.isClosed());
        assertFalse(view.getMessages().stream().anyMatch(m -> m.startsWith("prompt")));
    }

    @Test
    void saveChecksBreakerIntervalAnonymousAndResourceInUse() {
        long a = app("a1", "1");
        FormView view = strategy("S1", 10, a);
        Settings.set("breaker.enable", "false");
        host.command("op save");
        assertEquals("tip: Monitor的限流功能开关未开启，请开启（系统配置-功能开关-限流熔断）后再使用。", view.getMessages().get(0));
        Settings.set("breaker.enable", "true");
        // The trim turns the empty case into a plain "set statinterval"; 15, 0 and an empty value
        // each get the interval tip.
        for (String interval : new String[]{"15", "0", ""}) {
            view.getMessages().clear();
            host.command(("set statinterval " + interval).trim());
            host.command("op save");
            assertEquals("tip: 统计时长不能为空且只能为1或者为10的倍数，单位为秒。", view.getMessages().get(0), interval);
        }
        view.getMessages().clear();
        view.getModel().setValue("statinterval", null);
        host.command("op save");
        assertEquals("tip: 统计时长不能为空且只能为1或者为10的倍数，单位为秒。", view.getMessages().get(0));
        // An interval of 1 passes, and the strategy is stored.
        host.command("set statinterval 1");
        host.command("op save");
        assertTrue(Store.find("openapi_limit_strategy").size() == 1);

        FormView other = strategy("S2", 20);
        host.command("addrow limitentryentity");
        // Row 0 gets app a's resource directly, so the save is refused with a tip naming row 1 and
        // strategy S1.
        host.command("set resource " + THIRD + a + " 0");
        host.command("op save");
        assertEquals("tip: 限流清单序号 1该资源已被策略编码为：S1  选中。", other.getMessages().get(0));
        assertEquals(1, Store.find("openapi_limit_strategy").size());

        FormView anon = strategy("A1", 10);
        host.command("set resourcetype 2");
        host.command("op save");
        // After an anonymous save, row 0 holds the anonymous resource even though the strategy was
        // built without rows.
        assertEquals(THIRD + "anonymous", anon.getModel().getValue("resource", 0));
        // S1 was saved with interval 1, so its rule reads 1s, while A1's anonymous rule keeps 10s.
        assertEquals(Arrays.asList(THIRD + a + " count=50 interval=1s app=default", THIRD + "anonymous count=50 interval=10s app=default"), rules());
        FormView second = strategy("A2", 10);
        host.command("set resourcetype 2");
        host.command("op save");
        // A second anonymous strategy is refused with a tip naming A1, and no second strategy is
        // stored.
        assertEquals("tip: 无法新增，匿名限流策略已创建，策略编码：A1  。", second.getMessages().get(0));
        assertEquals(2, Store.find("openapi_limit_strategy").size());
    }

    @Test
    void savePushesRulesAndRetiresRowsFromBeforeTheSave() {
        ackTip();
        long a = app("a1", "1");
        long b = app("a2", "1");
        FormView view = strategy("S1", 10, a);
        host.command("op save");
        Object id = view.getModel().getValue("id");
        host.open("openapi_limit_strategy", params("pk", id));
        // Once a strategy is saved and reopened, its resource type can no longer be edited.
        assertEquals(false, host.top().getEnabled().get("resourcetype"));
        assertEquals(a + "@" + THIRD + a, host.top().getPageCache().get("RULE_DETAIL_SAVE_BEFORE"));
        host.f7("third", b, 0);
        host.command("set count 70");
        host.command("op save");
        assertEquals(Arrays.asList(THIRD + b + " count=70 interval=10s app=default"), rules());
        assertEquals(b + "@" + THIRD + b, host.top().getPageCache().get("RULE_DETAIL_SAVE_BEFORE"));
    }

    @Test
    void ruleUtilUpdatesByAppResourceAndStrategy() {
        // Without an interval argument the rule gets 1s, as the expected list shows.
        LimitFlowRuleUtil.updateFlowRule("100001", "9", 5);
        LimitFlowRuleUtil.updateFlowRule("100001", "8", 6, 30);
        LimitFlowRuleUtil.updateAnonymousFlowRule(7);
        // The expected list has rule 8 before rule 9 even though 9 was pushed first, so the check
        // follows the store's order, not the call order.
        assertEquals(Arrays.asList(THIRD + "8 count=6 interval=30s app=default", THIRD + "9 count=5 interval=1s app=default",
                THIRD + "anonymous count=7 interval=1s app=default"), rules());
        LimitFlowRuleUtil.updateAnonymousFlowRuleNew(0);
        LimitFlowRuleUtil.updateFlowRule("100001", "9", 0);
        // A count of 0 removes the anonymous rule and rule 9, leaving one rule.
        assertEquals(1, rules().size());

        long a = app("a1", "1");
        FormView view = strategy("S1", 10, a);
        Settings.set("breaker.enable", "true");
        host.command("op save");
        FlowRuleStore.clear();
        // Given the strategy id and a before-save detail in the app@resource form, the call pushes
        // the stored strategy's rows, here app a's rule.
        LimitFlowRuleUtil.updateFlowRule(view.getModel().getValue("id").toString(), "5@" + THIRD + "8");
        assertEquals(Arrays.asList(THIRD + a + " count=50 interval=10s app=default"), rules());
    }
}
