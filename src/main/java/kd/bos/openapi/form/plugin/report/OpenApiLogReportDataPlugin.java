/*
 * Builds the rows of an API-call statistics report from the daily records in openapi_statdata. The
 * query collects row-level QFilters from the header filters, through qfilterReBuild, and from the
 * table-head column filters, through addFilterFromTableHead. That second method also produces
 * expression strings for the count and cost columns, because those columns exist only after
 * summing. The base data set is then grouped by third-party app, by API, by day, or by all three,
 * depending on the "type" custom parameter. Each grouping adds derived fail count, average cost
 * and success rate columns, then applies the summed-row filter and the sort.
 */
package kd.bos.openapi.form.plugin.report;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.report.util.ReportFormUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 各种报表数据提供插件
 */
public class OpenApiLogReportDataPlugin extends AbstractReportListDataPlugin {

	/**
	 * 第三方应用
	 */
	private static final int THIRD = 0;
	/**
	 * API
	 */
	private static final int API = 1;

	/**
	 * 天
	 */
	private static final int DAY = 2;

	@SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		// Filters and the custom "type" parameter are read from getQueryParam(), not from the
		// queryParam argument.
		ReportQueryParam param = getQueryParam();

		//天类型的过滤
		List<QFilter> filters = new ArrayList<>();
		// Only rows whose type equals DAY (2) are read, so every grouping below sums daily
		// records.
		filters.add(QFilter.of("type=?", DAY));
		//头部日志类型过滤
		if(param.getFilter().getQFilters().size() > 0) {
			filters.addAll(qfilterReBuild(param.getFilter().getQFilters()));
		}
		//表头过滤
		List<String> sumFilters = new ArrayList<>();
		addFilterFromTableHead(getQueryParam().getFilter().getTableHeadFilterItems(), filters, sumFilters);
		// Count and cost filters act on the summed rows, so each grouping applies them after
		// grouping; "1=1" keeps every row.
		String sumFilter = sumFilters.isEmpty() ? "1=1" : String.join(" and ", sumFilters);

		QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);

		//查询排序
		// The returned set reads dataSet when it is read, so it stays open.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "openapi_statdata",
				"time,apiid,thirdid,cnt,successcnt,cost,type", qfs, "time desc");
		String sortInfo = getQueryParam().getSortInfo();

		GroupbyDataSet groupby = null;
		// The form plugin's beforeQuery puts "type" into the custom parameters; when it is absent,
		// the day view is used. Any value other than 0, 1 or 2, such as the form's DETAIL value 3,
		// reaches the final branch.
		int listBoxType = param.getCustomParam().get("type") == null ? DAY : (int) param.getCustomParam().get("type");
		if (listBoxType == API) {
			groupby = dataSet.groupBy(new String[]{"apiid"});
			groupby.sum("cnt");
			groupby.sum("successcnt");
			groupby.sum("cost", "costsum");
			// The derived columns work on the sums; for example, cnt 8, successcnt 6 and costsum
			// 400 give failcnt 2, costavg 50 and a success_rate of 75 with a percent sign. No
			// default order is applied when sortInfo is empty.
			return groupby.finish()
					.select(new String[]{"apiid", "cnt", "successcnt", "cnt - successcnt as failcnt",
							"costsum / cnt as costavg", "round(successcnt*100.0/cnt,2)+'%' as success_rate"})
					.filter(sumFilter)
					.orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[0]);
		} else if (listBoxType == DAY) {
			// Grouping by the time column gives one row per day, and the column is renamed to date
			// so that the "date desc" default sort and the form's date hyperlink can use it.
			groupby = dataSet.groupBy(new String[]{"time"});
			groupby.sum("cnt");
			groupby.sum("successcnt");
			groupby.sum("cost", "costsum");
			return groupby.finish()
					.select(new String[]{"time as date", "cnt", "successcnt", "cnt - successcnt as failcnt",
							"costsum / cnt as costavg", "round(successcnt*100.0/cnt,2)+'%' as success_rate"})
					.filter(sumFilter)
					.orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{"date desc"});
		} else if (listBoxType == THIRD) {
			groupby = dataSet.groupBy(new String[]{"thirdid"});
			groupby.sum("cnt");
			groupby.sum("successcnt");
			groupby.sum("cost", "costsum");
			return groupby.finish()
					.select(new String[]{"thirdid", "cnt", "successcnt", "cnt - successcnt as failcnt",
							"costsum / cnt as costavg", "round(successcnt*100.0/cnt,2)+'%' as success_rate"})
					.filter(sumFilter)
					.orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[0]);
		} else {
			//这个是分组展示
			groupby = dataSet.groupBy(new String[]{"apiid", "thirdid", "time"});
			groupby.sum("cnt");
			groupby.sum("successcnt");
			groupby.sum("cost", "costsum");
			return groupby.finish()
					.select(new String[]{"time as date", "apiid", "thirdid", "cnt", "successcnt",
							"cnt - successcnt as failcnt", "costsum / cnt as costavg",
							"round(successcnt*100.0/cnt,2)+'%' as success_rate"})
					.filter(sumFilter)
					.orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[]{"date desc"});
		}
	}

	/**
	 * Translates header filters into conditions on openapi_statdata fields; any property not
	 * matched below is dropped. A time choice from "1" to "5" becomes a lower bound of time>= at
	 * midnight of today, or of 7, 30, 90 or 365 days ago, given as epoch milliseconds. Name
	 * filters match either the name or the number with the same comparison.
	 */
	private List<QFilter> qfilterReBuild(List<QFilter> qFilters) throws ParseException {
		List<QFilter> newQfilters = new ArrayList<>();

		// All the bounds are taken once per call from the current clock, so every filter in one
		// query uses the same midnight.
		Date timeToday0 = DateUtil.getDateWithoutHour(new Date());
		Date timeBefore7Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -7));
		Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -30));
		Date timeBefore90Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -90));
		Date timeBefore365Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -365));

		for (QFilter qFilter : qFilters) {
			if (qFilter.getProperty().equals("time")) {
				// The filter value is compared as a string, so a null value throws
				// NullPointerException. For example, the value "2" yields time>= midnight seven
				// days back.
				switch (qFilter.getValue().toString()) {
					case "1":  //今日
						newQfilters.add(QFilter.of("time>=?", timeToday0.getTime()));
						break;
					case "2":  //最近7天
						newQfilters.add(QFilter.of("time>=?", timeBefore7Day.getTime()));
						break;
					case "3": //最近30天
						newQfilters.add(QFilter.of("time>=?", timeBefore30Day.getTime()));
						break;
					case "4":  //最近90天
						newQfilters.add(QFilter.of("time>=?", timeBefore90Day.getTime()));
						break;
					case "5":  //最近365天
						newQfilters.add(QFilter.of("time>=?", timeBefore365Day.getTime()));
						break;
					default:
						// Any other time value adds a second type=DAY condition, so no lower time
						// bound is applied.
						newQfilters.add(QFilter.of("type=?", DAY));
				}
			} else if (qFilter.getProperty().equals("servicetype")) {
				newQfilters.add(new QFilter("apiid.apiservicetype", qFilter.getCP(), qFilter.getValue()));
				continue;
			} else if (qFilter.getProperty().equals("app.id")) {
				newQfilters.add(new QFilter("apiid.appid", qFilter.getCP(), qFilter.getValue()));
				continue;
			} else if (qFilter.getProperty().equals("api.id")) {
				newQfilters.add(new QFilter("apiid", qFilter.getCP(), qFilter.getValue()));
				continue;
			} else if (qFilter.getProperty().equals("api.name")) {
				newQfilters.add(new QFilter("apiid.name", qFilter.getCP(), qFilter.getValue())
						.or(new QFilter("apiid.number", qFilter.getCP(), qFilter.getValue())));
				continue;
			} else if (qFilter.getProperty().equals("third.id")) {
				newQfilters.add(new QFilter("thirdid", qFilter.getCP(), qFilter.getValue()));
				continue;
			} else if (qFilter.getProperty().equals("third.name")) {
				newQfilters.add(new QFilter("thirdid.name", qFilter.getCP(), qFilter.getValue())
						.or(new QFilter("thirdid.number", qFilter.getCP(), qFilter.getValue())));
				continue;
			}
		}

		return newQfilters;
	}

	/**
	 * Column filters on apiurl and thirdappnumber become QFilters on the source fields
	 * apiid.urlformat and thirdid.number, which are applied before grouping. Count and cost
	 * filters become strings such as "cnt>10", built from a compare type ">" and a value "10".
	 * Null items are skipped, and other column names are ignored.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addFilterFromTableHead(List<FilterItemInfo> items, List<QFilter> filters, List<String> sumFilters) {
		for (FilterItemInfo item : items) {
			if (item == null) {
				continue;
			}

			String propName = item.getPropName();
			if ("apiurl".equals(propName)) {
				// This helper runs on the item before item.getCompareType() is read; its return
				// value is not used.
				ReportFormUtil.getTableHeadFilterCompareType(item);
				QFilter q = new QFilter("apiid.urlformat", item.getCompareType(), item.getValue());
				filters.add(q);
			} else if ("thirdappnumber".equals(propName)) {
				ReportFormUtil.getTableHeadFilterCompareType(item);
				QFilter q = new QFilter("thirdid.number", item.getCompareType(), item.getValue());
				filters.add(q);
			} else if ("cnt".equals(propName) || "successcnt".equals(propName)) {
				Object value = item.getValue();
				// Counts are compared as longs on the summed rows, so a value that is not a whole
				// number throws NumberFormatException.
				sumFilters.add(propName + item.getCompareType() + Long.valueOf(value.toString()));
			} else if ("failcnt".equals(propName)) {
				Object value = item.getValue();
				// The fail count is the summed rows' cnt - successcnt, filtered with the chosen comparison.
				sumFilters.add("failcnt" + item.getCompareType() + Long.valueOf(value.toString()));
			} else if ("costavg".equals(propName)) {
				Object value = item.getValue();
				// The average cost is the summed cost divided by the summed cnt, filtered with the
				// chosen comparison.
				sumFilters.add("costavg" + item.getCompareType() + Long.valueOf(value.toString()));
			}
		}
	}
}
