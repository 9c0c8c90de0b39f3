/*
 * Serves as the form side of the charging bill report, switching the grid between monthly totals,
 * daily totals and per-call detail, and showing the current license counts above it. The page
 * cache key "type" holds the active mode as "0", "1" or "2". The listbox, the hyperlink drill-down
 * and the first data creation write that key. beforeQuery turns it, plus any one-shot drill-down
 * date, into the custom query parameters. Every mode change also stores a per-user column map
 * before the view refreshes, and rows are completed in processRowData after the query.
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
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.base.statdata.ApiAggrService;
import kd.bos.openapi.common.model.OpenApiBillModel;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.form.plugin.report.util.ReportFormUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class OpenApiChargingBillReportPlugin extends AbstractReportFormPlugin implements ListboxClickListener, HyperLinkClickListener {

    /**
     * Mode codes: their toString forms are what the page cache stores and compares under "type",
     * while the Integer itself is what goes to the query in the custom parameter map.
     */
    public static final Integer MONTH = 0;
    public static final Integer DAY = 1;
    public static final Integer DETAIL = 2;
    /**
     * Page cache keys that carry the clicked row's date, as epoch milliseconds, from a drill-down
     * click to the next beforeQuery only.
     */
    public static final String LINK_DAY_TIME = "linkDayTime";
    public static final String LINK_MONTH_TIME = "linkMonthTime";

    /**
     * 二次数据处理
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Fills display columns from the referenced third-party app and API objects; a missing
        // reference yields ReportFormUtil.NA_STR rather than an empty cell, and for the API both
        // name and URL get it.
        for (DynamicObject row : rowData) {
            DynamicObject thirdapp = row.getDynamicObject("thirdid");
            if (thirdapp == null) {
                row.set("thirdappnumber", ReportFormUtil.NA_STR);
            } else {
                row.set("thirdappnumber", thirdapp.getString("number"));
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

    /**
     *给日期过滤器一个空值
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        super.filterContainerInit(event, queryParam);
        // Only in month mode is the time filter's default cleared, so monthly totals are not cut
        // to a time window unless the user picks one.
        if (this.getPageCache().get("type").equals("0")) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn column : commonFilterColumns) {
                String fieldName = column.getFieldName();
                if ("time_filter".equals(fieldName)) {
                    column.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> map = new HashMap<>(1);
        // With no mode cached the map stays empty, but it is still set as the custom parameter so
        // no stale values from an earlier query carry over.
        if (null != this.getPageCache().get("type")) {
            if (this.getPageCache().get("type").equals("1")) {
                String linkMonthTime = this.getPageCache().get(OpenApiChargingBillReportPlugin.LINK_MONTH_TIME);
                // A link date is only present right after a drill-down click; a plain switch to
                // day or detail mode queries without it.
                if (linkMonthTime != null) {
                    map.put(OpenApiChargingBillReportPlugin.LINK_MONTH_TIME, linkMonthTime);
                }
                map.put("type", DAY);
            } else if (this.getPageCache().get("type").equals("2")) {
                String linkDayTime = this.getPageCache().get(OpenApiChargingBillReportPlugin.LINK_DAY_TIME);
                if (linkDayTime != null) {
                    map.put(OpenApiChargingBillReportPlugin.LINK_DAY_TIME, linkDayTime);
                }
                map.put("type", DETAIL);
            } else if (this.getPageCache().get("type").equals("0")) {
                map.put("type", MONTH);
            }
        }
        queryParam.setCustomParam(map);
        // Both link dates are dropped after each query, so a later refresh or mode switch shows
        // the full range instead of staying narrowed to the clicked month or day.
        this.getPageCache().remove(OpenApiChargingBillReportPlugin.LINK_DAY_TIME);
        this.getPageCache().remove(OpenApiChargingBillReportPlugin.LINK_MONTH_TIME);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getView().getControl("listboxap");
        box.addListboxClickListener(this);
        ReportList reportlistap = this.getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this);
    }

    /**
     * 按钮事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //点击刷新后重新统计授权信息（调用次数）
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only the refresh operation reruns the call aggregation and then reloads the license
        // figures, so the counts shown match the freshly aggregated data.
        if ("refresh".equals(operate.getOperateKey())) {
            ApiAggrService apiAggrService = new ApiAggrService();
            apiAggrService.start(true);
            this.setLicenseInfo();
        }
    }

    /**
     * 布局初始化，设置下拉框预设值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Listbox box = this.getView().getControl("listboxap");
        // Item ids "month", "day" and "detail" are the strings listboxClick and
        // setTableFieldVisible compare against; the cache is set to month to match the active
        // item.
        ListboxItem listboxItem0 = new ListboxItem("month", ResManager.loadKDString("月", "OpenApiLogReportPlugin_3", "bos-open-formplugin"));
        ListboxItem listboxItem1 = new ListboxItem("day", ResManager.loadKDString("天", "OpenApiLogReportPlugin_1", "bos-open-formplugin"));
        ListboxItem listboxItem2 = new ListboxItem("detail", ResManager.loadKDString("明细", "OpenApiLogReportPlugin_2", "bos-open-formplugin"));
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(listboxItem0);
        itemlist.add(listboxItem1);
        itemlist.add(listboxItem2);
        box.addItems(itemlist);
        box.activeItem("month");
        this.getPageCache().put("type", MONTH.toString());
        setTableFieldVisible("month");

        //获取用户当前在用license授权信息：许可次数、已用次数、剩余次数、生效时间、失效时间
        this.setLicenseInfo();
    }

    private void setLicenseInfo() {
        OpenApiBillService billService = OpenApiDataServiceFactory.getOpenApiBillService();
        OpenApiBillModel billModel = billService.getBillModelFromCache(true);
        long licenseCnt = billModel.getLicenseCnt();
        long billCnt = billModel.getBillCnt();
        this.getModel().setValue("license_cnt", licenseCnt);
        this.getModel().setValue("bill_cnt", billCnt);
        // Remaining count is license minus used, e.g. 10000 licensed and 2500 billed shows 7500;
        // nothing here stops it going negative when usage exceeds the license.
        this.getModel().setValue("diff_cnt", licenseCnt - billCnt);
        this.getModel().setValue("licenseDateFm", billModel.getLicenseDateFm());
        this.getModel().setValue("licenseDateTo", billModel.getLicenseDateTo());
    }


    @Override
    public void listboxClick(ListboxEvent arg) {
        // The column map is written before the mode is cached and the view updated, so the
        // refreshed grid picks up the new column settings together with the new mode.
        setTableFieldVisible(arg.getItemId());
        if (arg.getItemId().equals("month")) {
            this.getPageCache().put("type", MONTH.toString());
        } else if (arg.getItemId().equals("day")) {
            this.getPageCache().put("type", DAY.toString());
        } else if (arg.getItemId().equals("detail")) {
            this.getPageCache().put("type", DETAIL.toString());
        }
        this.getView().updateView();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            // The same fixed lists are checked for each column: five columns become filterable and
            // four sortable, with billcnt and cnt in both.
            List<String> filterList = Arrays.asList("billcnt", "cnt", "apiid", "thirdappnumber", "apiurl");
            if (filterList.contains(event.getColumnName())) {
                event.setFilter(true);
            }
            List<String> sortList = Arrays.asList("month_time", "day_time", "billcnt", "cnt");
            if (sortList.contains(event.getColumnName())) {
                event.setSort(true);
            }
        }
    }

    /**
     * Writes a column map for the current user under a fixed setting key, serialized to Base64.
     * Month and day modes list the same five reference columns and differ only in which time
     * column is added. Any id other than "month" or "day" falls to the detail map, where apiname
     * is the only column set to FALSE.
     */
    private void setTableFieldVisible(String boxItemId) {
        if (boxItemId.equals("month")) {
            Map<String, Boolean> map = new HashMap<>();
            map.put("thirdid", Boolean.TRUE);
            map.put("thirdappnumber", Boolean.TRUE);
            map.put("apiname", Boolean.TRUE);
            map.put("apiid", Boolean.TRUE);
            map.put("apiurl", Boolean.TRUE);
            map.put("day_time", Boolean.TRUE);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "openapi_charging_bill_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        } else if (boxItemId.equals("day")) {
            Map<String, Boolean> map = new HashMap<>();
            map.put("thirdid", Boolean.TRUE);
            map.put("thirdappnumber", Boolean.TRUE);
            map.put("apiname", Boolean.TRUE);
            map.put("apiid", Boolean.TRUE);
            map.put("apiurl", Boolean.TRUE);
            map.put("month_time", Boolean.TRUE);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "openapi_charging_bill_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        } else {
            Map<String, Boolean> map = new HashMap<>();
            map.put("thirdid", Boolean.TRUE);
            map.put("apiname", Boolean.FALSE);
            map.put("apiid", Boolean.TRUE);
            map.put("month_time", Boolean.TRUE);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "openapi_charging_bill_reportlistap_reportcolumnsmap", SerializationUtils.serializeToBase64(map));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        String type = this.getPageCache().get("type");
        if (type != null) {
            // Drill-down chain: a month_time click in month mode moves to day mode limited to that
            // month, and a day_time click in day mode moves to detail limited to that day; other
            // field and mode pairs fall through and do nothing.
            if (MONTH.toString().equals(type) && "month_time".equals(fieldName)) {
                Date linkMonthTime = hyperLinkClickEvent.getRowData().getDate("month_time");
                Listbox box = this.getView().getControl("listboxap");
                box.activeItem("day");
                this.getPageCache().put("type", DAY.toString());
                // The date travels as epoch milliseconds in the cache, read back once by
                // beforeQuery and then removed.
                this.getPageCache().put(OpenApiChargingBillReportPlugin.LINK_MONTH_TIME, String.valueOf(linkMonthTime.getTime()));
                setTableFieldVisible("day");
                // The listbox item, the cached mode and the column map are all changed before
                // refresh is invoked, so the new query runs in the drilled-to mode.
                this.getView().invokeOperation("refresh");
            } else if (DAY.toString().equals(type) && "day_time".equals(fieldName)) {
                Date linkDayTime = hyperLinkClickEvent.getRowData().getDate("day_time");
                Listbox box = this.getView().getControl("listboxap");
                box.activeItem("detail");
                this.getPageCache().put("type", DETAIL.toString());
                this.getPageCache().put(OpenApiChargingBillReportPlugin.LINK_DAY_TIME, String.valueOf(linkDayTime.getTime()));
                setTableFieldVisible("detail");
                this.getView().invokeOperation("refresh");
            } else if (DETAIL.toString().equals(type) && "day_time".equals(fieldName)) {
                Date startDate = hyperLinkClickEvent.getRowData().getDate("day_time");
                // The window is opdate >= start and opdate < start + 1 day. For a day_time of
                // D 00:00 this covers logs from D 00:00 up to but not including D+1 00:00. Only
                // charged entries (isbill = "1") are listed.
                Date endDate = DateUtil.getDateAdd(startDate, Calendar.DATE, 1);
                QFilter filter = new QFilter("opdate", ">=", startDate).and(new QFilter("opdate", "<", endDate)).and(new QFilter("isbill", "=", "1"));
                DynamicObject api = hyperLinkClickEvent.getRowData().getDynamicObject("apiid");
                // Without an API reference on the row, the log list shows every charged call of
                // that day across all APIs.
                if (api != null) {
                    filter.and(new QFilter("apiid", "=", api.getString("id")));
                }
                ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), "");
            }
        }
    }

}
