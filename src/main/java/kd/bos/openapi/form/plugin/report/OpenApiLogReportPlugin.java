/*
 * Drives the report form for the statistics built by the data plugin. A list box offers four
 * views: day, third-party app, API and detail. The chosen view is kept in the page cache under
 * "type" as "0" to "3". beforeQuery passes it to the data plugin as a custom parameter. On each
 * switch, setTableFieldVisible stores a per-user column map for that view. processRowData fills
 * the readable app and API columns from the referenced thirdid and apiid objects. hyperLinkClick
 * turns clicks on date, apiurl and thirdappnumber into a call-log list opened through
 * ReportFormUtil.openApiLogBillList with matching filters.
 */
package kd.bos.openapi.form.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.report.ReportView;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.report.util.OpenApiLogTimeFilterEnum;
import kd.bos.openapi.form.plugin.report.util.ReportFormUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * @description openapi调用日志报表插件
 */
public class OpenApiLogReportPlugin extends AbstractReportFormPlugin implements ListboxClickListener, HyperLinkClickListener {

	/**
	 * These values must equal THIRD, API and DAY in the data plugin, which branches on them;
	 * DETAIL reaches its grouping by API, app and day.
	 */
	private static final Integer THIRD = 0;
	private static final Integer API = 1;
	private static final Integer DAY = 2;
	private static final Integer DETAIL = 3;

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		// On the first query nothing is cached, so the map stays empty and the data plugin falls
		// back to the day view. That matches the "day" item that afterCreateNewData activates. Any
		// cached value other than "0", "1" or "2" is sent as DETAIL.
		Map<String, Object> map = new HashMap<>(1);
		String type = this.getPageCache().get("type");
		if (null != type) {
			if (type.equals("0")) {
				map.put("type", THIRD);
			} else if (type.equals("1")) {
				map.put("type", API);
			} else if(type.equals("2")){
				map.put("type", DAY);
			} else {
				map.put("type", DETAIL);
			}
		}
		// The custom parameters are replaced on every query, so only "type" is passed.
		queryParam.setCustomParam(map);
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);

		// Each row gets display values for the third-party app and the API. A null reference gets
		// ReportFormUtil.NA_STR in both of its columns, and the name is taken from the default
		// item of the localized name.
		for (DynamicObject row : rowData) {
			DynamicObject thirdapp = row.getDynamicObject("thirdid");
			if (thirdapp == null) {
				row.set("thirdappnumber", ReportFormUtil.NA_STR);
				row.set("thirdappname", ReportFormUtil.NA_STR);
			} else {
				row.set("thirdappnumber", thirdapp.getString("number"));
				row.set("thirdappname", thirdapp.getLocaleString("name").getDefaultItem());
			}
			DynamicObject api = row.getDynamicObject("apiid");
			if (api == null) {
				row.set("apiname", ReportFormUtil.NA_STR);
				row.set("apiurl", ReportFormUtil.NA_STR);
			} else {
				row.set("apiname", api.getLocaleString("name").getDefaultItem());
				row.set("apiurl", api.getString("urlformat"));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "listboxap" and "reportlistap" are the form's control keys; the click handlers below
		// depend on these registrations.
		Listbox box = this.getView().getControl("listboxap");
		box.addListboxClickListener(this);
		ReportList reportlistap = this.getView().getControl("reportlistap");
		reportlistap.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Listbox box = this.getView().getControl("listboxap");
		ListboxItem listboxItem1 = new ListboxItem("3rd", ResManager.loadKDString("第三方应用", "OpenApiLogReportPlugin_0",
				"bos-open-formplugin", new Object[0]));
		ListboxItem listboxItem2 = new ListboxItem("api", "API");
		ListboxItem listboxItem3 = new ListboxItem("day", ResManager.loadKDString("天", "OpenApiLogReportPlugin_1",
				"bos-open-formplugin", new Object[0]));
		ListboxItem listboxItem4 = new ListboxItem("detail", ResManager.loadKDString("明细", "OpenApiLogReportPlugin_2",
				"bos-open-formplugin", new Object[0]));
		// Items are shown in the order day, third-party app, API, detail. Their ids "3rd", "api",
		// "day" and "detail" are the strings that listboxClick and setTableFieldVisible compare
		// against.
		List<ListboxItem> itemlist = new ArrayList<>();
		itemlist.add(listboxItem3);
		itemlist.add(listboxItem1);
		itemlist.add(listboxItem2);
		itemlist.add(listboxItem4);
		box.addItems(itemlist);
		// The day view is activated and its column map is stored, matching the day default that
		// the first query gets.
		box.activeItem("day");
		this.setTableFieldVisible("day");
	}

	@Override
	public void listboxClick(ListboxEvent event) {
		// The column map is stored before the refresh. The cached "type" is what beforeQuery reads
		// on the next query, and any id other than the three known ones is cached as DETAIL.
		this.setTableFieldVisible(event.getItemId());
		ReportView view = (ReportView) this.getView();
		view.refresh();
		String itemId = event.getItemId();
		if (itemId.equals("3rd")) {
			getPageCache().put("type", THIRD.toString());
		} else if (itemId.equals("api")) {
			getPageCache().put("type", API.toString());
		} else if(itemId.equals("day")){
			getPageCache().put("type", DAY.toString());
		} else {
			getPageCache().put("type", DETAIL.toString());
		}
		this.getView().updateView();
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for(SortAndFilterEvent event : allColumns){
			// These column names are the ones that the data plugin's addFilterFromTableHead turns
			// into filters. The sortable ones are the summed or derived columns, and a column sort
			// reaches the data plugin's orderBy as sortInfo.
			List<String> filterList = Arrays.asList("apiurl", "thirdappnumber", "cnt", "successcnt", "failcnt", "costavg");
			if(filterList.contains(event.getColumnName())){
				event.setFilter(true);
			}

			List<String> sortList = Arrays.asList("cnt", "successcnt", "failcnt", "costavg");
			if(sortList.contains(event.getColumnName())){
				event.setSort(true);
			}
		}
	}

	/**
	 * 根据listbox选项类型显示隐藏字段
	 * @param boxItemId
	 */
	private void setTableFieldVisible(String boxItemId) {
		// Each branch builds a map of column keys to Boolean flags and overwrites one user
		// setting, keyed by the current user id and serialized to Base64. In the non-detail views,
		// thirdid and apiid are flagged TRUE, and their readable columns come from processRowData.
		if (boxItemId.equals("3rd")) {
			Map<String, Boolean> map = new HashMap<>();
			map.put("thirdid", Boolean.TRUE);
			map.put("date", Boolean.TRUE);
			map.put("apiid", Boolean.TRUE);
			map.put("apiname", Boolean.TRUE);
			map.put("appname", Boolean.TRUE);
			map.put("apiurl", Boolean.TRUE);
			UserConfigServiceHelper
					.setSetting(RequestContext.get().getCurrUserId(), "openapi_statdata_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
		} else if (boxItemId.equals("api") ) {
			Map<String, Boolean> map = new HashMap<>();
			map.put("thirdid", Boolean.TRUE);
			map.put("thirdappnumber", Boolean.TRUE);
			map.put("thirdappname", Boolean.TRUE);
			map.put("apiid", Boolean.TRUE);
			map.put("date", Boolean.TRUE);
			map.put("appname", Boolean.TRUE);
			UserConfigServiceHelper
					.setSetting(RequestContext.get().getCurrUserId(), "openapi_statdata_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
		} else if (boxItemId.equals("day")) {
			Map<String, Boolean> map = new HashMap<>();
			map.put("thirdid", Boolean.TRUE);
			map.put("thirdappnumber", Boolean.TRUE);
			map.put("thirdappname", Boolean.TRUE);
			map.put("apiid", Boolean.TRUE);
			map.put("apiname", Boolean.TRUE);
			map.put("apiurl", Boolean.TRUE);
			map.put("apiservicetype", Boolean.TRUE);
			map.put("appname", Boolean.TRUE);
			UserConfigServiceHelper
					.setSetting(RequestContext.get().getCurrUserId(), "openapi_statdata_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
		} else {
			// Any item id other than the three named ones, including "detail", uses this map,
			// which flags thirdid and apiid TRUE and thirdname FALSE.
			Map<String, Boolean> map = new HashMap<>();
			map.put("thirdid", Boolean.TRUE);
			map.put("apiid", Boolean.TRUE);
			map.put("thirdname", Boolean.FALSE);
			UserConfigServiceHelper
					.setSetting(RequestContext.get().getCurrUserId(), "openapi_statdata_report_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// In the detail view, thirdappnumber and apiurl are added to the no-link keys, so they are
		// not rendered as links there; only the date link opens the log list.
		if (null != this.getPageCache().get("type") && this.getPageCache().get("type").equals(DETAIL.toString())) {
			e.getNoLinkKey().add("thirdappnumber");
			e.getNoLinkKey().add("apiurl");
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		String type = this.getPageCache().get("type");
		// Outside the detail view, a date click opens the log list for that one day. The filter
		// runs from the row's date up to, but not including, the same time one day later. No
		// time-range code is passed.
		if("date".equals(fieldName) && !DETAIL.toString().equals(type)){
			Date startDate = hyperLinkClickEvent.getRowData().getDate("date");
			Date endDate = DateUtil.getDateAdd(startDate, Calendar.DAY_OF_MONTH, 1);
			QFilter filter = new QFilter("opdate", ">=", startDate).and(new QFilter("opdate", "<", endDate));
			ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), "");
		}else if("date".equals(fieldName) && DETAIL.toString().equals(type)){
			// In the detail view, the filter starts from the same one-day range on the row's date.
			// The row's apiid and third-party app number are then read for narrowing it.
			Date startDate = hyperLinkClickEvent.getRowData().getDate("date");
			Date endDate = DateUtil.getDateAdd(startDate, Calendar.DAY_OF_MONTH, 1);
			QFilter filter = new QFilter("opdate", ">=", startDate).and(new QFilter("opdate", "<", endDate));
			String apiId = hyperLinkClickEvent.getRowData().getString("apiid.id");
			if(StringUtil.isNotEmpty(apiId)){
				filter.and(new QFilter("apiid", "=", apiId));
			}
			String number = hyperLinkClickEvent.getRowData().getString("thirdid.number");
			if(StringUtil.isNotEmpty(number)){
				filter.and(new QFilter("thirdappname", "=", number));
			}
			ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), "");
		}else if("apiurl".equals(fieldName)) {
			// Rows without an API id, such as those filled with NA_STR, open nothing. The log
			// list's time range follows the report's header time choice.
			String apiId = hyperLinkClickEvent.getRowData().getString("apiid.id");
			if (StringUtil.isNotEmpty(apiId)) {
				QFilter filter = new QFilter("apiid", "=", apiId);
				ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), getLogTimeFilter());
			}
		}else if("thirdappnumber".equals(fieldName)) {
			String number = hyperLinkClickEvent.getRowData().getString("thirdid.number");
			if (StringUtil.isNotEmpty(number)) {
				QFilter filter = new QFilter("thirdappname", "=", number);
				ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), getLogTimeFilter());
			}
		}
	}

	/**
	 * Only the first header QFilter is read, and it is taken as the time choice. "1" maps to
	 * TODAY, "2" (last 7 days) to THISWEEK and "3" to PAST_MONTH. Anything else, including "4" and
	 * "5", maps to PAST_THREE_MONTH. An empty filter list or an empty value gives THISWEEK.
	 */
	private String getLogTimeFilter() {
		List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
		if(CollectionUtil.isNotEmpty(qFilters)){
			String curReportTimeFilter = qFilters.get(0).getValue().toString();
			if(StringUtil.isNotEmpty(curReportTimeFilter)){
				String timeFilter;
				switch (curReportTimeFilter) {
					case "1":
						timeFilter = OpenApiLogTimeFilterEnum.TODAY.getCode();
						break;
					case "2":
						timeFilter = OpenApiLogTimeFilterEnum.THISWEEK.getCode();
						break;
					case "3":
						timeFilter = OpenApiLogTimeFilterEnum.PAST_MONTH.getCode();
						break;
					default:
						timeFilter = OpenApiLogTimeFilterEnum.PAST_THREE_MONTH.getCode();
						break;
				}
				return timeFilter;
			}else{
				return OpenApiLogTimeFilterEnum.THISWEEK.getCode();
			}
		}else {
			return OpenApiLogTimeFilterEnum.THISWEEK.getCode();
		}
	}
}
