/*
 * Drives the list of openapi_limit_strategy records and keeps flow rules synced through
 * LimitFlowRuleConfigUtil. On open, it shows a modal tip form until a config record with type 11
 * and key limit exists, then reports the sync status returned when that form closes. Deleting is
 * split over two events: beforeDoOperation turns each resource of the selected strategies into a
 * rule with count 0 and stores them as JSON in the page cache under deleteLimitStrategy.
 * afterDoOperation, on a successful Delete only, reads them back and pushes them on a background
 * thread. A sync toolbar item resyncs all rules on demand.
 */
package kd.bos.openapi.form.plugin;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

public class OpenApiLimitStrategyListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(OpenApiLimitStrategyListPlugin.class);
    public static final String DEFAULT = "default";
    /**
     * Field name read from each limitentryentity row.
     */
    public static final String RESOURCE = "resource";
    /**
     * Operation key that starts the rule capture in beforeDoOperation.
     */
    public static final String DELETE = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbldel", "btndelete");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        QFilter[] filters = QFilterUtil.builder()
                .put(new QFilter("type", "=", 11))
                .put(new QFilter("common_key", "=", "limit")).build();
        // This matches the record OpenApiLimitOpenTipPlugin saves, so the tip form opens only
        // until that record exists.
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        if (!exists){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("openapi_limit_tips");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id closeCallback is what closedCallBack matches on.
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeCallback");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("closeCallback")) {
            Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
            // An empty or absent map, as when the form closes without returning data, ends here
            // with no message.
            if (CollectionUtil.isEmpty(returnData)){
                return;
            }
            String syncStatus = returnData.get("syncStatus");
            // Any other value, including the empty string, shows nothing.
            if ("true".equals(syncStatus)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("限流策略同步成功。", "OpenApiLimitStrategyPlugin_7",
                         "bos-open-formplugin", new Object[0]));
            } else if ("false".equals(syncStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("限流策略同步异常。", "OpenApiLimitStrategyPlugin_6",
                         "bos-open-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            // The strategies and their entries must be read here, before the delete runs, while
            // the rows still exist.
            if (operateKey.equals(DELETE) && listSelectedRows.size() > 0) {
                // Clearing first stops rules from an earlier delete from being pushed when this
                // selection yields none.
                this.getPageCache().remove("deleteLimitStrategy");
                List<Long> idList = new ArrayList(listSelectedRows.size());
                listSelectedRows.forEach(item -> {
                    idList.add(D.l(item.getPrimaryKeyValue()));
                });
                // Loads only the needed fields, including each entry row's resource.
                DynamicObject[] limitStrategys = BusinessDataServiceHelper.load("openapi_limit_strategy", "number,count,resourcetype,limitentryentity.resource",
                        QFilterUtil.builder().put("id", "in", idList).build());
                if (limitStrategys != null && limitStrategys.length > 0) {
                    List<FlowRule> flowRuleList = new ArrayList();

                    for (DynamicObject limitStrategy : limitStrategys) {
                        DynamicObjectCollection resourceList = limitStrategy.getDynamicObjectCollection("limitentryentity");
                        if (resourceList != null && resourceList.size() > 0) {
                            resourceList.forEach(resource -> {
                                String resourceString = resource.getString(RESOURCE);
                                FlowRule flowRule = new FlowRule();
                                // Each resource of a deleted strategy gets a rule with count 0;
                                // for example, two strategies with 2 and 3 entries give 5 rules.
                                flowRule.setCount(0);
                                flowRule.setResource(resourceString);
                                flowRuleList.add(flowRule);
                            });
                        }
                    }


                    if (CollectionUtil.isNotEmpty(flowRuleList)) {
                        // The rules are written as FlowRule JSON and read back in afterDoOperation
                        // as FlowRuleVo, so the two types must agree on field names.
                        this.getPageCache().put("deleteLimitStrategy", JacksonUtil.writeValueAsString(flowRuleList));
                    }
                }
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getOperationKey().equals("sync")) {
            try {
                DynamicObjectCollection list = QueryServiceHelper.query("openapi_limit_strategy", "id", new QFilter[0]);
                // Syncing runs only when at least one strategy exists; with none, nothing is
                // called and no notification appears.
                if (!CollectionUtil.isEmpty(list) && list.size() > 0) {
                    LimitFlowRuleConfigUtil.syncFlowRuleVo();
                    this.getView().showSuccessNotification(ResManager.loadKDString("限流策略同步成功。", "OpenApiLimitStrategyPlugin_7",
                            "bos-open-formplugin", new Object[0]));
                } else {
                    return;
                }
            } catch (Exception e) {
                log.error("sync deleteLimitStrategy error:", e);
                this.getView().showTipNotification(ResManager.loadKDString("限流策略同步异常。", "OpenApiLimitStrategyPlugin_6",
                        "bos-open-formplugin", new Object[0]));
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            // Only Delete operations that succeeded go further; a failed delete leaves the cached
            // rules unsent.
            if (!(args.getSource() instanceof Delete)) {
                return;
            }

            if (!args.getOperationResult().isSuccess()) {
                return;
            }

            String jsonString = this.getPageCache().get("deleteLimitStrategy");
            if (StringUtil.isEmpty(jsonString)) {
                return;
            }
            List<FlowRuleVo> list = JacksonUtil.readValue(jsonString, new TypeReference<List<FlowRuleVo>>() {});
            if (CollectionUtil.isNotEmpty(list)) {
                // The update runs once in the thread pool with the request context included, so
                // the view does not wait, and errors inside the runnable do not reach the catch
                // below.
                Runnable runnable = () -> {
                    LimitFlowRuleConfigUtil.batchUpdateFlowRuleNew(list);
                };
                ThreadPools.executeOnceIncludeRequestContext("UpdateFlowRule", runnable);
            }

        } catch (Exception e) {
            // Failures in reading or parsing the cache, or in scheduling the task, are logged and
            // shown as a tip.
            log.error("delete deleteLimitStrategy error:", e);
            this.getView().showTipNotification(ResManager.loadKDString("流控策略删除出错，请检查。", "OpenApiLimitStrategyPlugin_3",
                    "bos-open-formplugin", new Object[0]));
        }

    }

}
