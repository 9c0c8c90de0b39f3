/*
 * Builds the error-code report's data set from the API call log. Table-header filters on opdesc or
 * errorcode and a time window derived from the time_filter choice become query filters. The
 * matching rows are grouped by error code, cloud, description, API, app and operation, with
 * invoke_count holding each group's row count. The result is ordered by the report's sort string
 * when one is set.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiErrorCodeReportDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        ReportQueryParam param = getQueryParam();
        List<QFilter> filters = new ArrayList<>(2);
        // Header filters come first, then the time window. When no time_filter condition exists,
        // the second element is null.
        this.addFilterFromTableHead(getQueryParam().getFilter().getTableHeadFilterItems(), filters);
        filters.add(qfilterReBuild(param.getFilter().getQFilters()));
        QFilter[] qfs = filters.toArray(new QFilter[filters.size()]);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "openapi_log_data", "errorcode,cloudname,opdesc,apiname,appname,opname", qfs, "");
        Throwable outerError = null;
        DataSet result;
        try {
            // Grouping on all six selected columns means invoke_count counts log rows that match
            // on every one of them; e.g. two calls differing only in appname give two rows with
            // count 1.
            GroupbyDataSet groupBy = dataSet.groupBy(new String[]{"errorcode", "cloudname", "opdesc", "apiname", "appname", "opname"});
            groupBy.count("invoke_count");
            String sortInfo = this.getQueryParam().getSortInfo();
            if (StringUtil.isNotEmpty(sortInfo)) {
                dataSet.orderBy(new String[]{sortInfo});
            }

            DataSet groupedDataSet = groupBy.finish();
            Throwable innerError = null;

            try {
                // The final select puts invoke_count between cloudname and opdesc; with no sort
                // string, an empty order list is passed.
                result = groupedDataSet.select(new String[]{"errorcode", "cloudname", "invoke_count", "opdesc", "apiname", "appname", "opname"}).orderBy(StringUtil.isNotEmpty(sortInfo) ? new String[]{sortInfo} : new String[0]);
            } catch (Throwable t) {
                innerError = t;
                throw t;
            } finally {
                // On success neither data set is closed here, since the returned result is built
                // from them; only when a step throws is each closed, with any close failure
                // attached to the original error as suppressed.
                if (groupedDataSet != null) {
                    if (innerError != null) {
                        try {
                            groupedDataSet.close();
                        } catch (Throwable closeError) {
                            innerError.addSuppressed(closeError);
                        }
                    }
                }

            }
        } catch (Throwable t) {
            outerError = t;
            throw t;
        } finally {
            if (dataSet != null) {
                if (outerError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        outerError.addSuppressed(closeError);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Only opdesc and errorcode header items turn into filters, each keeping the header's compare
     * type; other properties are ignored.
     */
    private void addFilterFromTableHead(List<FilterItemInfo> items, List<QFilter> filters) {
        for (FilterItemInfo item : items) {
            if (null != item) {
                String propName = item.getPropName();
                // LIKE comparisons get wildcards on both sides, so "timeout" becomes "%timeout%".
                // The header item itself is changed in place, not only the filter built from it.
                if (item.getCompareType().contains("LIKE")) {
                    String value = "%" + item.getValue() + "%";
                    item.setValue(value);
                }
                if ("opdesc".equals(propName)) {
                    QFilter q = new QFilter("opdesc", item.getCompareType(), item.getValue());
                    filters.add(q);
                    continue;
                }
                if ("errorcode".equals(propName)) {
                    QFilter q = new QFilter("errorcode", item.getCompareType(), item.getValue());
                    filters.add(q);
                }
            }
        }
    }

    /**
     * Only the first time_filter condition counts. "0" starts
     * today, "1" goes back 7 days, and any other value goes back 30 days, as the drill-down's
     * today, this week and past month. Returns null when no time_filter is present.
     */
    private QFilter qfilterReBuild(List<QFilter> qFilters) throws ParseException {
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("time_filter")) {
                switch (qFilter.getValue().toString()) {
                    case "0":
                        Date timeToday = DateUtil.getDateWithoutHour(new Date());
                        return QFilter.of("opdate>=?", new Object[]{timeToday});
                    case "1":
                        Date timeBefore7Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -7));
                        return QFilter.of("opdate>=?", new Object[]{timeBefore7Day});
                    default:
                        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -30));
                        return QFilter.of("opdate>=?", new Object[]{timeBefore30Day});
                }
            }
        }
        return null;
    }
}
