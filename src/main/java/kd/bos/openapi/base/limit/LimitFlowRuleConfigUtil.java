/*
 * Turns the stored limit strategies into monitor flow rules and hands them to FlowRuleStore.push.
 * The strategy-based methods share rulesOf, so every row of a strategy gets the same count and
 * interval, while the resource-based overloads build a single rule and use an interval of 1 unless
 * one is given. A limit is retired by pushing a rule for its resource with count 0 and interval 1.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.eye.api.armor.FlowRuleStore;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Pushes the limit strategies' flow rules to the monitor: each row of a strategy limits its
 * resource to the strategy's count per statistics interval (seconds); a rule with count 0 retires
 * the resource's limit.
 */
public class LimitFlowRuleConfigUtil {

    private static final String STRATEGY = "openapi_limit_strategy";

    private LimitFlowRuleConfigUtil() {
    }

    private static FlowRuleVo rule(String resource, int count, int statInterval) {
        FlowRuleVo rule = new FlowRuleVo();
        rule.setResource(resource);
        rule.setCount(count);
        rule.setStatInterval(statInterval);
        return rule;
    }

    /**
     * Each row with a non-empty resource gives one rule, and rows with an empty resource are
     * skipped; for example, count 50, statinterval 0 and rows "a" and "" give just one rule, a at
     * 50 per 1.
     */
    private static List<FlowRuleVo> rulesOf(DynamicObject strategy) {
        List<FlowRuleVo> rules = new ArrayList<>();
        // A statinterval of 0 or below is raised to 1.
        int interval = Math.max(1, strategy.getInt("statinterval"));
        for (DynamicObject row : strategy.getDynamicObjectCollection("limitentryentity")) {
            if (StringUtil.isNotEmpty(row.getString("resource"))) {
                rules.add(rule(row.getString("resource"), strategy.getInt("count"), interval));
            }
        }
        return rules;
    }

    /**
     * Pushes the rules of every strategy.
     */
    public static void syncFlowRuleVo() {
        List<FlowRuleVo> rules = new ArrayList<>();
        // The empty filter array loads every strategy, with only the fields rulesOf reads; all
        // their rules go out together in one push.
        for (DynamicObject strategy : BusinessDataServiceHelper.load(STRATEGY, "count,statinterval,limitentryentity.resource", new QFilter[0])) {
            rules.addAll(rulesOf(strategy));
        }
        FlowRuleStore.push(rules);
    }

    /**
     * The caller's rules are pushed exactly as they were built.
     */
    public static void batchUpdateFlowRuleNew(List<FlowRuleVo> rules) {
        FlowRuleStore.push(rules);
    }

    /**
     * Pushes the saved strategy's rules and retires the resources of its rows from before the save
     * ("id@resource,...") that it no longer has.
     */
    public static void updateFlowRule(String limitRuleId, String ruleDetailIds) {
        // Long.valueOf throws on an id that is not a number; a strategy that no longer exists
        // gives null, and then only the retirements are pushed.
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(Long.valueOf(limitRuleId), STRATEGY);
        List<FlowRuleVo> rules = strategy == null ? new ArrayList<>() : rulesOf(strategy);
        // A resource the strategy still limits is not retired, so it keeps its new rule rather
        // than dropping to count 0.
        Set<String> kept = new HashSet<>();
        rules.forEach(r -> kept.add(r.getResource()));
        if (StringUtil.isNotEmpty(ruleDetailIds)) {
            for (String detail : Arrays.asList(ruleDetailIds.split(","))) {
                // The resource is the text after the first '@', so "12@/kapi/a" gives "/kapi/a"; a
                // detail with no '@' makes indexOf return -1, and the whole text "x" is taken as
                // the resource.
                String resource = detail.substring(detail.indexOf('@') + 1);
                if (!kept.contains(resource)) {
                    rules.add(rule(resource, 0, 1));
                }
            }
        }
        FlowRuleStore.push(rules);
    }

    public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount) {
        updateFlowRule(accountId, resourceThirdId, limitCount, 1);
    }

    public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount, int statInterval) {
        // ApiDataUtil derives the monitor's resource id from the account and the third-party
        // resource.
        updateFlowRuleByResourceId(ApiDataUtil.getThirdResLimitResId(accountId, resourceThirdId), limitCount, statInterval);
    }

    public static void updateFlowRuleByResourceId(String resourceId, int limitCount) {
        updateFlowRuleByResourceId(resourceId, limitCount, 1);
    }

    public static void updateFlowRuleByResourceId(String resourceId, int limitCount, int statInterval) {
        List<FlowRuleVo> rules = new ArrayList<>();
        rules.add(rule(resourceId, limitCount, statInterval));
        FlowRuleStore.push(rules);
    }
}
