/*
 * Thin static wrapper that forwards rate-limit rule updates to LimitFlowRuleConfigUtil. Rules can
 * be set by account and resource, with or without a statistics interval, or by rule id and detail
 * ids. They can also be set for the anonymous virtual account, whose limit resource id is resolved
 * from the current request's account. The two anonymous methods differ only in that the newer one
 * also passes an interval of 1.
 */
package kd.bos.openapi.form.plugin.rule;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.common.util.ApiDataUtil;

public class LimitFlowRuleUtil {
	private static final Log log = LogFactory.getLog(LimitFlowRuleUtil.class);

	/**
	 * 更新指定账号、指定资源的限流规则
	 * @param accountId 账号
	 * @param resourceThirdId 资源第三方唯一标识，接口地址
	 * @param limitCount 限流数
	 */
	public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount) {
		LimitFlowRuleConfigUtil.updateFlowRule(accountId, resourceThirdId, limitCount);
	}

	//自定义统计间隔
	public static void updateFlowRule(String accountId, String resourceThirdId, int limitCount,int statInterval) {
		// statInterval is passed through unchanged, while the three-argument overload leaves the
		// interval to LimitFlowRuleConfigUtil.
		LimitFlowRuleConfigUtil.updateFlowRule(accountId, resourceThirdId, limitCount,statInterval);
	}

	/**
	 * 更新匿名用户虚拟账号的限流规则
	 * @param limitCount
	 */
	@Deprecated
	public static void updateAnonymousFlowRule(int limitCount) {
		// The account comes from the current RequestContext, and passing null as the second
		// argument selects the resource id that ApiDataUtil returns for that case.
		String accountId = RequestContext.get().getAccountId();
		String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, null);
		updateFlowRuleByResourceId(flowLimitResId, limitCount);
	}

	/**
	 * 更新匿名用户虚拟账号的限流规则
	 * @param limitCount
	 */
	public static void updateAnonymousFlowRuleNew(int limitCount) {
		String accountId = RequestContext.get().getAccountId();
		String flowLimitResId = ApiDataUtil.getThirdResLimitResId(accountId, null);
		// The statistics interval is fixed at 1 here.
		updateFlowRuleByResourceIdNew(flowLimitResId, limitCount,1);
	}

	/**
	 * 更新指定资源唯一标识的限流规则
	 * @param resourceId
	 * @param limitCount
	 */
	private static void updateFlowRuleByResourceId(String resourceId, int limitCount) {
		LimitFlowRuleConfigUtil.updateFlowRuleByResourceId(resourceId, limitCount);
	}

	private static void updateFlowRuleByResourceIdNew(String resourceId, int limitCount, int statInterval) {
		LimitFlowRuleConfigUtil.updateFlowRuleByResourceId(resourceId, limitCount, statInterval);
	}

	/**
	 * 更新限流详情
	 * @param limitRuleId 限流规则标识
	 * @param ruleDetailIds 限流规则明细标识
	 */

	public static void updateFlowRule(String limitRuleId, String ruleDetailIds) {
		// ruleDetailIds is a single String, and this overload is told apart from the
		// account/resource ones only by its argument count and types.
		LimitFlowRuleConfigUtil.updateFlowRule(limitRuleId, ruleDetailIds);
	}
}
