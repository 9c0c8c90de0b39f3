/*
 * Handles the custom API group form. When the form is created with a "current_node" number, the
 * group with that number is set as the parent. On save, the parent's level is checked and the save
 * is cancelled once the parent is at level 3 or deeper.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiCustomGroupPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Holds the group number of the caller's current node; null or empty means no parent is
        // preset.
        String currentNode = (String) formShowParameter.getCustomParam("current_node");

        if (currentNode != null && !currentNode.isEmpty()) {
            // 根据当前节点编码查询分组，并设为上级分组
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup",
                    "Id,parent", new QFilter("number", "=", currentNode).toArray());
            if (dynamicObject != null) {
                // The parent is set by the Id of the group found by number; if no group matches,
                // the field stays empty.
                getModel().setValue("parent", dynamicObject.getString("Id"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation's source is cast to AbstractOperate, so an operation from another kind
        // of source throws ClassCastException.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // 校验分组层级
            DynamicObject parent = (DynamicObject) getModel().getValue("parent");
            int level = parent != null ? parent.getInt("level") : 0; // 顶级分组层级默认为0
            // Example: a parent at level 2 lets the save go through, while a parent at level 3
            // shows the tip and cancels; a missing parent counts as level 0.
            if (level >= 3) {
                this.getView().showTipNotification(ResManager.loadKDString("分组层级不能超过三级。", "OpenApiCustomGroupPlugin_0", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);  // 取消保存操作
            }
        }
    }


}
