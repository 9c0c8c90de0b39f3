/*
 * Builds the data set for a charging bill statistics report from stat data rows, in one of three
 * views. The "type" custom parameter picks monthly totals, daily totals, or daily totals per API
 * and third-party app. Header filters become row filters on API url and app number, plus count
 * conditions that are checked after summing. A drill-down time in the custom parameters narrows
 * the rows to one day or one month, and daily views also get the 7-, 30- or 90-day range from the
 * time_filter option.
 */
package kd.bos.openapi.form.plugin.report;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.report.util.ReportFormUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * API计费单统计的报表列表数据插件
 *
 */
public class OpenApiChargingBillReportDataPlugin extends AbstractReportListDataPlugin {
    private static final String TIME = "time";
    private static final String CNT = "cnt";
    private static final String OPENAPI_STATDATA = "openapi_statdata";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        ReportQueryParam param = getQueryParam();
        List<QFilter> qFilters = new ArrayList<>(2);
        List<String> sumFilters = new ArrayList<>(2);
        addFilterFromTableHead(getQueryParam().getFilter().getTableHeadFilterItems(),qFilters,sumFilters);
        // Count filters act on the summed rows, so each view applies them after grouping; "1=1" keeps every row.
        String sumFilter = sumFilters.isEmpty() ? "1=1" : String.join(" and ", sumFilters);

        Map<String, Object> customParam = param.getCustomParam();
        // A missing type falls back to the daily view; a present value must be an Integer.
        int listBoxType = customParam.get("type")==null? OpenApiChargingBillReportPlugin.DAY:(Integer) customParam.get("type");
        // Both drill-down times are removed from the custom parameters as they are read, so they
        // are consumed by this query.
        Object linkDayTime = customParam.remove(OpenApiChargingBillReportPlugin.LINK_DAY_TIME);
        Object linkMonthTime = customParam.remove(OpenApiChargingBillReportPlugin.LINK_MONTH_TIME);
        if(linkDayTime!=null){
            // A day drill-down matches the stored time exactly, in epoch milliseconds.
            qFilters.add(new QFilter(TIME, QCP.equals,Long.valueOf(linkDayTime.toString())));
        }else if(linkMonthTime!=null){
            // A month drill-down covers the start up to one month later, excluding the end. For
            // example, a start of the first of March at midnight ends at the first of April at
            // midnight.
            qFilters.add(new QFilter(TIME, QCP.large_equals,Long.valueOf(linkMonthTime.toString())));
            long endTime = DateUtil.getDateAdd(new Date(Long.parseLong(linkMonthTime.toString())), Calendar.MONTH, 1).getTime();
            qFilters.add(new QFilter(TIME, QCP.less_than,endTime));
        }
        if (listBoxType == OpenApiChargingBillReportPlugin.MONTH) {
            qFilters.add(new QFilter("type", QCP.equals,7));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPENAPI_STATDATA, "time,cnt,billcnt",qFilters.toArray(new QFilter[0]), "")) {
                // Rows are read from a copy, and dataSet's row meta is still used below to rebuild
                // a data set with the same fields.
                DynamicObjectCollection dos = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
                // 统计维度按月统计时，把每月日期修改为每月第一天，方便按月统计时进行分组统计排序
                for (DynamicObject dy : dos) {
                    long time = dy.getLong(TIME);
                    Date dateWithFirstDay = DateUtil.getDateWithFirstDay(new Date(time));
                    // For example, a row stamped on the 17th of a month gets that month's first
                    // day, so all of the month's rows share one group key.
                    dy.set(TIME, dateWithFirstDay.getTime());
                }
                // The returned set reads df and the grouped set when it is read, so they stay open.
                DataSet df = ReportFormUtil.buildDataByObjCollection(this.getClass().getName(), dataSet.getRowMeta().getFields(), dos);
                GroupbyDataSet groupBy = df.groupBy(new String[]{TIME});
                groupBy.sum("cnt");
                groupBy.sum("billcnt");
                String sortInfo = getQueryParam().getSortInfo();
                DataSet rowDataSet = groupBy.finish();
                // The month key is exposed as month_time. The header sort info wins when it is
                // set; otherwise the newest month comes first. The count conditions are applied to
                // the summed columns.
                return rowDataSet.select(new String[]{"time as month_time","cnt","billcnt"}).filter(sumFilter).orderBy(StringUtil.isNotEmpty(sortInfo)? new String[]{sortInfo}:new String[]{"month_time desc"});
            }
        }
        if(listBoxType == OpenApiChargingBillReportPlugin.DAY){
            // Adds the lower time bound chosen by the time_filter option, together with the type-7
            // rows.
            qFilters.add(qfilterReBuild(param.getFilter().getQFilters()));
            qFilters.add(new QFilter("type", QCP.equals,7));
            // The returned set reads dataSet and the grouped set when it is read, so they stay open.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPENAPI_STATDATA, "time,cnt,billcnt",qFilters.toArray(new QFilter[0]), "");
            GroupbyDataSet groupBy = dataSet.groupBy(new String[]{TIME});
            groupBy.sum("cnt");
            groupBy.sum("billcnt");
            String sortInfo = getQueryParam().getSortInfo();
            DataSet rowDataSet = groupBy.finish();
            return rowDataSet.select(new String[]{"time as day_time","cnt","billcnt"}).filter(sumFilter).orderBy(StringUtil.isNotEmpty(sortInfo)? new String[]{sortInfo}:new String[]{"day_time desc"});
        }

        // Any type other than MONTH or DAY reaches here: type-2 rows, summed per time, API and app
        // instead of per time alone.
        qFilters.add(qfilterReBuild(param.getFilter().getQFilters()));
        qFilters.add(new QFilter("type", QCP.equals,2));
        String sortInfo = getQueryParam().getSortInfo();
        // The returned set reads dataSet when it is read, so it stays open.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPENAPI_STATDATA, "time,cnt,billcnt,apiid,thirdid",qFilters.toArray(new QFilter[0]), "");
        GroupbyDataSet groupBy = dataSet.groupBy(new String[]{TIME,"apiid","thirdid"});
        groupBy.sum("cnt");
        groupBy.sum("billcnt");
        return groupBy.finish().select(new String[]{"time as day_time","apiid","thirdid","cnt","billcnt"}).filter(sumFilter).orderBy(StringUtil.isNotEmpty(sortInfo)? new String[]{sortInfo}:new String[]{"day_time desc"});
    }

    /**
     * Maps header filters onto stat data paths: apiurl goes to apiid.urlformat, and thirdappnumber
     * goes to thirdid.number. cnt and billcnt are compared as Long on the summed rows, so a
     * non-numeric value throws NumberFormatException. Null items are skipped.
     */
    private void addFilterFromTableHead(List<FilterItemInfo> tableHeadFilterItems,List<QFilter> qFilters,List<String> sumFilters) {
        for (FilterItemInfo filterItem : tableHeadFilterItems) {
            if(filterItem!=null){
                String propName = filterItem.getPropName();
                if("apiurl".equals(propName)) {
                    ReportFormUtil.getTableHeadFilterCompareType(filterItem);
                    QFilter q = new QFilter("apiid.urlformat",filterItem.getCompareType(),filterItem.getValue());
                    qFilters.add(q);
                }
                if("thirdappnumber".equals(propName)) {
                    ReportFormUtil.getTableHeadFilterCompareType(filterItem);
                    QFilter q = new QFilter("thirdid.number",filterItem.getCompareType(),filterItem.getValue());
                    qFilters.add(q);
                }
                if(CNT.equals(propName) || "billcnt".equals(propName)){
                    Object value = filterItem.getValue();
                    // This builds an expression of property, compare type and number. For example,
                    // compare type ">=" with value "5" on billcnt gives "billcnt>=5".
                    sumFilters.add(propName + filterItem.getCompareType() + Long.valueOf(value.toString()));
                }
            }
        }
    }

    /**
     * Uses the first time_filter entry found. "0" gives 7 days back, "1" gives 30, and any other
     * value gives 90. The result is cut to the start of that day, so "0" read at 15:00 yields
     * midnight seven days earlier.
     */
    private QFilter qfilterReBuild(List<QFilter> qFilters) throws ParseException {
        for(QFilter qFilter : qFilters){
            if(qFilter.getProperty().equals("time_filter")){
                switch (qFilter.getValue().toString()){
                    case "0":
                        Date timeBefore7Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -7));
                        return QFilter.of("time>=?", timeBefore7Day.getTime());
                    case "1":
                        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -30));
                        return QFilter.of("time>=?", timeBefore30Day.getTime());
                    default:
                        Date timeBefore90Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -90));
                        return QFilter.of("time>=?", timeBefore90Day.getTime());
                }
            }
        }
        // No time_filter entry yields null.
        return null;
    }
}
