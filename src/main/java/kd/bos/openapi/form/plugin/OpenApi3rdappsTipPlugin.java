/*
 * Plugin for a notice dialog about API permissions for third-party apps. afterCreateNewData fills
 * the tips label from localized texts. Clicking btnok_new records in openapi_common_config that
 * the current user has seen the notice, then closes the dialog.
 */
package kd.bos.openapi.form.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApi3rdappsTipPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is registered as well, but click acts only on btnok_new, so a btnok click reaches
        // only super.click.
        this.addClickListeners("btnok");
        this.addClickListeners("btnok_new");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label tips = this.getControl("tips");
        String text1 = ResManager.loadKDString("每个第三方应用都代表着一个外部对接系统，原则上禁止给不受信任的第三方应用授权全部API访问权限，可能造成API访问越权。", "OpenApi3rdappsTipPlugin_0",
                "bos-open-formplugin", new Object[0]);
        String text2 = ResManager.loadKDString("建议管理员统一排查第三方应用的API授权清单，及时收敛权限过大的第三方应用API访问权限，避免发生API越权风险。", "OpenApi3rdappsTipPlugin_1",
                "bos-open-formplugin", new Object[0]);
        // The localized format string gets four arguments: a line-break-and-tab separator before
        // each of the two texts, which gives two indented paragraphs.
        String format = String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s", "OpenApi3rdappsTipPlugin_2", "bos-open-formplugin",
                new Object[0]), "\n\n   \t", text1, "\n\n   \t", text2);
        tips.setText(format);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok_new")) {
            // These fields match the filter in OpenApi3rdappsListPlugin.afterCreateNewData, so
            // after this save that list stops opening the notice for this user.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
            dynamicObject.set("type", 1);
            dynamicObject.set("common_key", "userId");
            dynamicObject.set("common_value", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("enable", 1);
            dynamicObject.set("desc", ResManager.loadKDString("记录首次打开第三方应用列表的UserID", "OpenApi3rdappsTipPlugin_3",
                    "bos-open-formplugin", new Object[0]));
            // 持久化到数据库
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().close();
        }
    }
}
