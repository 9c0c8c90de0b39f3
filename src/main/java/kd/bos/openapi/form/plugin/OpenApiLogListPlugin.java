/*
 * List of API call logs. It sets the default of the opdate filter from the custom params the list
 * was opened with. Clicking the asyncreqid link opens the matching asynchronous data record in
 * view mode. The list data provider and plain hyperlink handlers are empty overrides that do
 * nothing.
 */
package kd.bos.openapi.form.plugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiLogListPlugin extends AbstractListPlugin  implements HyperLinkClickListener {
	
	private static final String FIELD_ASYNCREQID = "asyncreqid";

	public static final String OPEN_ASYNCDATA = "open_asyncdata";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 传入costData参数时，日期筛选默认值设置为空
		Object costData = formShowParameter.getCustomParam("costData");
		// With costData passed, the date filter defaults to empty, so logs of every date are
		// listed.
		if (costData != null) {
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (FilterColumn column : commonFilterColumns) {
				String fieldName = column.getFieldName();
				if ("opdate".equals(fieldName)) {
					column.setDefaultValue("");
				}
			}
		}
		// 传入apiReport参数时，日期筛选默认值取传入的时间
		Object apiReport = formShowParameter.getCustomParam("apiReport");
		// apiReport takes effect only together with logTimeFilter, whose string form becomes the
		// date default. If costData is also passed, this runs later and wins.
		if (apiReport != null) {
			Object logTimeFilter = formShowParameter.getCustomParam("logTimeFilter");
			if (logTimeFilter != null) {
				List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
				for (FilterColumn column : commonFilterColumns) {
					String fieldName = column.getFieldName();
					if ("opdate".equals(fieldName)) {
						column.setDefaultValue(logTimeFilter.toString());
					}
				}
			}
		}
	}
	

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

	}

	public void hyperLinkClick(HyperLinkClickEvent e) {

	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		String fieldName = event.getFieldName();
		if (FIELD_ASYNCREQID.equals(fieldName)) {
			ListSelectedRow currentRow = event.getCurrentRow();
			// The primary key is unboxed as a long, so the row's key must be a Long.
			long pkValue = (long) currentRow.getPrimaryKeyValue();
			// The async request id is looked up by the clicked row's id. If no row is found,
			// nothing opens.
			DynamicObjectCollection query = QueryServiceHelper.query("openapi_log_data", "asyncreqid",
					new QFilter[] { new QFilter("id", "=", pkValue) });
			if (CollectionUtil.isNotEmpty(query)) {
				openAsyncData(this, query.get(0).getLong("asyncreqid"));
			}
		}
	}
	
	/**
	 * Opens the asynchronous data form in a new main tab, read-only, with reqId as its primary
	 * key.
	 */
	private static void openAsyncData(AbstractFormPlugin form, long reqId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(OPEN_ASYNCDATA);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPkId(reqId);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

}
