/*
 * Bill plugin for a dialog that allows or forbids API access for one app, or for every app of a
 * cloud, using the custom parameters type, appName and appIds. initialize writes the heading,
 * which names a cloud when type is "cloud", and a warning. For a cloud, afterCreateNewData presets
 * isforbidden from the apps' existing open_appauthorize_list records. Clicking ok replaces each
 * app's record with the chosen value, and every click closes the dialog.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiAppauthorizePlugin extends AbstractBillPlugIn {

    private static final String KEY_ISFORBIDDEN = "isforbidden";

    private static final String KEY_BIZAPP = "bizapp";

    private static final String FORM_APPAUTHORIZE = "open_appauthorize_list";

    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void registerListener(EventObject e) {
        // super.registerListener is not called; only the ok button gets a click listener here.
        this.addClickListeners("ok");
    }

    @Override
    public void initialize() {
        String type = this.getView().getFormShowParameter().getCustomParam("type");
        String appName = this.getView().getFormShowParameter().getCustomParam("appName");
        Label label = this.getView().getControl("labelap");
        String str = String.format(ResManager.loadKDString("您现在对“%1$s”应用进行授权", "APIAppauthorizePlugin_0", "bos-open-formplugin", new Object[0]), appName);
        if ("cloud".equals(type)) {
            str = String.format(ResManager.loadKDString("您现在对“%1$s”下所有应用进行授权", "APIAppauthorizePlugin_1", "bos-open-formplugin", new Object[0]), appName);
        }
        label.setText(str);
        label = this.getView().getControl("labelap1");
        label.setText(ResManager.loadKDString("注意：这里如果禁止访问，那么已授权的用户将不能访问开放接口"
                , "APIAppauthorizePlugin_2", "bos-open-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String type = this.getView().getFormShowParameter().getCustomParam("type");
        if ("cloud".equals(type)) {
            // Only the cloud case is preset; for a single app the field keeps its default.
            this.getModel().setValue(KEY_ISFORBIDDEN, this.cloudIsForbidden());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Read before the key is checked, and written unchanged into each app's record.
        Boolean isforbidden = (Boolean) this.getModel().getValue(KEY_ISFORBIDDEN);
        if ("ok".equals(control.getKey())) {
            List<String> appIds = this.getView().getFormShowParameter().getCustomParam("appIds");
            if (appIds != null) {
                DynamicObject object = null;
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(FORM_APPAUTHORIZE);
                for (String appId : appIds) {
                    // Any existing record for the app is deleted by primary key and a fresh one is
                    // saved, so the record is replaced rather than edited.
                    QFilter[] filters = {new QFilter(KEY_BIZAPP, "=", appId)};
                    object = BusinessDataServiceHelper.loadSingleFromCache(FORM_APPAUTHORIZE, filters);
                    if (object != null) {
                        BusinessDataWriter.delete(entityType, new Object[]{object.getPkValue()});
                    }
                    object = new DynamicObject(entityType);
                    object.set("bizapp", appId);
                    object.set("isforbidden", isforbidden);
                    BusinessDataWriter.save(entityType, new Object[]{object});
                }
            }
        }
        // Runs for any clicked control, ok or not, and also when appIds is absent.
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Marks the model unchanged, since the choice was already written directly to
        // open_appauthorize_list in click.
        this.getModel().setDataChanged(false);
    }

    /**
     * True only if appIds is non-null and non-empty and every app has a record with isforbidden
     * set. For example, with apps a and b, where a is forbidden and b has no record, the result is
     * false when the loop reaches b.
     */
    private boolean cloudIsForbidden() {
        List<String> appIds = this.getView().getFormShowParameter().getCustomParam("appIds");
        if (appIds != null) {
            if (appIds.size() < 1) {
                return false;
            }
            for (String appId : appIds) {
                QFilter[] filters = {new QFilter(KEY_BIZAPP, "=", appId)};
                DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(FORM_APPAUTHORIZE, filters);
                if (value != null && value.getBoolean(KEY_ISFORBIDDEN)) {
                    continue;
                }
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 操作完成后移除首个应用的访问控制模型
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        List<String> appIds = this.getView().getFormShowParameter().getCustomParam("appIds");
        // Skipped when the list is null, empty or starts with null; the remaining ids are not
        // passed on.
        if (!CollectionUtil.isEmpty(appIds) && null != appIds.get(0)) {
            ApilAclManager.removeAppAclModel(appIds.get(0));
        }
    }
}
