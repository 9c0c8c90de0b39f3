// Stand-in for the platform: the monitor's flow-rule store, one rule per resource; count 0 retires a rule.
package kd.bos.eye.api.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.api.armor.vo.FlowRuleVo;

public class FlowRuleStore {

    private static final Map<String, FlowRuleVo> RULES = new TreeMap<>();

    private FlowRuleStore() {
    }

    public static synchronized void push(List<FlowRuleVo> rules) {
        for (FlowRuleVo rule : rules) {
            if (rule.getCount() <= 0) {
                RULES.remove(rule.getResource());
            } else {
                RULES.put(rule.getResource(), rule);
            }
        }
    }

    public static synchronized List<FlowRuleVo> rules() {
        return new ArrayList<>(RULES.values());
    }

    public static synchronized void clear() {
        RULES.clear();
    }
}
