/*
 * Guide page offering two rows in "entryentity": selecting row 0 opens "openapi_mock_testdata" in
 * bill mode, and any other row opens it in list mode, with formId passed through. Each row shows a
 * picture whose URL is built from the server's domain context. Data returned when that form closes
 * is passed on to this page's parent, and this page then closes, so the chosen record travels up
 * two levels.
 */
package kd.bos.openapi.form.plugin.mock;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.url.UrlService;

public class OpenApiMockGuideFormPlugin extends AbstractFormPlugin{
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置单据图片模式的url地址
		String mockBillUrl = buildPictureUrl("mock_bill3");
		// 设置列表图片模式的url地址
		String mockListUrl = buildPictureUrl("mock_list3");
		// Row indexes match the click handler: row 0 is the bill choice and row 1 the list choice.
		this.getModel().setValue("picturefield", mockBillUrl, 0);
		this.getModel().setValue("picturefield", mockListUrl, 1);
		// Only row 1's title is set here.
		this.getModel().setValue("title", ResManager.loadKDString("选单", "OpenApiMockGuideFormPlugin_0", "bos-open-formplugin"), 1);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		Map<String, Object> params = new HashMap<>();
		params.put("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
		if (key.equals("btnok")) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			if (entryGrid.getSelectRows().length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OpenApiMockDataFormPlugin_0", "bos-open-formplugin"));
				return;
			}
			// Only the first selected row decides the mode.
			if (entryGrid.getSelectRows()[0] == 0) {
				params.put("type", "bill");
				FormOpener.showForm(this, "openapi_mock_testdata", "", params, "bill");
			} else {
				params.put("type", "list");
				FormOpener.showForm(this, "openapi_mock_testdata", "", params, "list");
			}

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// When the child form closes without data, the guide stays open for another choice.
		if (null !=evt.getReturnData()) {
			this.getView().returnDataToParent(evt.getReturnData());
			this.getView().close();
		}		
	}
	
	public static String buildPictureUrl(String name) {
		// The domain context URL with "localhost" replaced by the login IP, then the icon folder,
		// then the name plus ".png"; for example "mock_list3" ends in "/mock_list3.png".
		String url = UrlService.getDomainContextUrl().replace("localhost", RequestContext.get().getLoginIP());
		url = url + "/kingdee/open/open_icons/";
		url = url + name + ".png";
		return url;
	}
	
	
}
