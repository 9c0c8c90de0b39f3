/*
 * Form plugin for a dialog that sets whether the apps listed in the "appIds" custom parameter are
 * forbidden from open API access. On opening it shows a prompt naming the app, or every app under
 * it when the type is "cloud". For the cloud type, a new form's forbidden flag starts true only if
 * each listed app already has a forbidden record. Clicking "ok" replaces each app's authorization
 * record with one holding the current flag, then closes the view; closing marks the model
 * unchanged.
 */
package kd.bos.form.plugin.open;

import java.util.EventObject;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class APIAppauthorizePlugin extends AbstractFormPlugin {

	private static final String KEY_ISFORBIDDEN = "isforbidden";
	private static final String KEY_BIZAPP = "bizapp";
	private static final String FORM_APPAUTHORIZE = "open_appauthorize_list";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("ok");
	}

	public void initialize() {
		String type = getView().getFormShowParameter().getCustomParam("type");
		String appName = getView().getFormShowParameter().getCustomParam("appName");
		Label label = getView().getControl("labelap");
		String message = String.format(ResManager.loadKDString("您现在对“%1$s”应用进行授权", "APIAppauthorizePlugin_0", "bos-open-formplugin", new Object[0]), appName);
		// The cloud type replaces the single-app prompt with one covering all apps under the given
		// name.
		if ("cloud".equals(type)) {
			message = String.format(ResManager.loadKDString("您现在对“%1$s”下所有应用进行授权", "APIAppauthorizePlugin_1", "bos-open-formplugin", new Object[0]), appName);
		}
		label.setText(message);
		label = getView().getControl("labelap1");
		label.setText(ResManager.loadKDString("注意：这里如果禁止访问，那么已授权的用户将不能访问开放接口", "APIAppauthorizePlugin_2", "bos-open-formplugin", new Object[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String type = getView().getFormShowParameter().getCustomParam("type");
		if ("cloud".equals(type)) {
			this.getModel().setValue(KEY_ISFORBIDDEN, cloudIsForbidden());
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// The flag is read once and the same value is written for every app in the loop below.
		Boolean isForbidden = (Boolean) this.getModel().getValue(KEY_ISFORBIDDEN);
		if ("ok".equals(source.getKey())) {
			List<String> appIds = getView().getFormShowParameter().getCustomParam("appIds");
			// A null list saves nothing, but the view still closes.
			if (appIds != null) {
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(FORM_APPAUTHORIZE);
				for (String appId : appIds) {
					QFilter[] filters = { new QFilter(KEY_BIZAPP, "=", appId) };
					DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(FORM_APPAUTHORIZE, filters);
					// Any existing record for the app is deleted and a new one saved, so the
					// record is replaced rather than updated in place.
					if (dataEntity != null) {
						Object[] pkid = { dataEntity.getPkValue() };
						BusinessDataWriter.delete(dataEntityType, pkid);
					}
					dataEntity = new DynamicObject(dataEntityType);
					dataEntity.set(KEY_BIZAPP, appId);
					dataEntity.set(KEY_ISFORBIDDEN, isForbidden);
					DynamicObject[] dataEntities = { dataEntity };
					BusinessDataWriter.save(dataEntityType, dataEntities);
				}
			}
		}
		getView().close();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		// Clearing the changed flag lets the dialog close after edits without treating them as
		// unsaved data.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Returns false for a null or empty list, and stops at the first app that has no record or is
	 * not forbidden; for apps A (forbidden) and B (no record), it checks B and returns false.
	 */
	private boolean cloudIsForbidden() {
		List<String> appIds = getView().getFormShowParameter().getCustomParam("appIds");
		boolean allForbidden = true;
		if (appIds != null && appIds.size() >= 1) {
			for (String appId : appIds) {
				QFilter[] filters = { new QFilter(KEY_BIZAPP, "=", appId) };
				DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(FORM_APPAUTHORIZE, filters);
				if (dataEntity == null || !dataEntity.getBoolean(KEY_ISFORBIDDEN)) {
					allForbidden = false;
					break;
				}
			}
		} else {
			allForbidden = false;
			return allForbidden;
		}

		return allForbidden;
	}
}
