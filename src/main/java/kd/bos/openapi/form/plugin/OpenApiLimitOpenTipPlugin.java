/*
 * Shows a tip text; when btnok_new is clicked, it saves a config record marking the limit-strategy
 * prompt as seen, syncs flow rules through LimitFlowRuleConfigUtil and closes. The outcome is kept
 * in syncStatus and handed to the parent form when the view closes, as "true", "false" or the
 * initial empty string.
 */
package kd.bos.openapi.form.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiLimitOpenTipPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OpenApiLimitOpenTipPlugin.class);
    /**
     * Stays empty until btnok_new runs; closing any other way returns the empty string, for which
     * OpenApiLimitStrategyListPlugin shows no notification.
     */
    private final AtomicReference<String> syncStatus = new AtomicReference<>("");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        this.addClickListeners("btnok_new");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label tips = this.getControl("tips");
        String tipText = ResManager.loadKDString("您好，由于限流策略功能升级，新版本需同步系统的限流策略到Monitor，点击下方按钮【我已知悉】即可自动同步。", "OpenApiLimitStrategyPlugin_8",
                "bos-open-formplugin", new Object[0]);
        // With the resource's default pattern, the tip is preceded by two line breaks and
        // indentation, joined by a space.
        tips.setText(String.format(ResManager.loadKDString("%1$s %2$s", "OpenApiLimitStrategyPlugin_10", "bos-open-formplugin", new Object[0]),
               "\n\n   \t", tipText));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok_new")) {
            try {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
                // Type 11 with common_key limit is the pair OpenApiLimitStrategyListPlugin checks
                // for; once this record exists, that list no longer opens the tip form.
                dynamicObject.set("type", 11);
                dynamicObject.set("common_key", "limit");
                // The current user's id is stored as the value of the record.
                dynamicObject.set("common_value", RequestContext.get().getUserId());
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("enable", 1);
                dynamicObject.set("desc", ResManager.loadKDString("记录首次打开限流策略的UserID。", "OpenApiLimitStrategyPlugin_9",
                        "bos-open-formplugin", new Object[0]));
                // The record is saved before syncing, so if syncFlowRuleVo throws, the record
                // stays saved while the status becomes false.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                LimitFlowRuleConfigUtil.syncFlowRuleVo();
                syncStatus.set("true");
            } catch (Exception e) {
                log.error("sync deleteLimitStrategy error:", e);
                syncStatus.set("false");
            }
            // Closing leads to beforeClosed, which returns syncStatus to the caller.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> param = new HashMap<>();
        // The parent reads this syncStatus key in its close callback.
        param.put("syncStatus", syncStatus.get());
        this.getView().returnDataToParent(param);
    }
}
