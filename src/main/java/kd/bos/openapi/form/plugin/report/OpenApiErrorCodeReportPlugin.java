/*
 * Handles the form side of the error-code report: it marks which columns can be filtered and
 * sorted, and opens the API log list when a description cell is clicked. The log list is limited
 * to the clicked row's description and error code. It also gets a time filter code mapped from the
 * report's own time choice, so the drill-down covers a matching period.
 */
package kd.bos.openapi.form.plugin.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.report.util.OpenApiLogTimeFilterEnum;
import kd.bos.openapi.form.plugin.report.util.ReportFormUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class OpenApiErrorCodeReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            // errorcode appears twice in the list; it is still only one column, so opdesc and
            // errorcode are filterable and only invoke_count is sortable.
            List<String> filterList = Arrays.asList("opdesc", "errorcode", "errorcode");
            List<String> sortList = Collections.singletonList("invoke_count");
            if (filterList.contains(event.getColumnName())) {
                event.setFilter(true);
            }
            if (sortList.contains(event.getColumnName())) {
                event.setSort(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlistap = this.getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("opdesc".equals(fieldName)) {
            DynamicObject rowData = hyperLinkClickEvent.getRowData();
            String opdesc = rowData.getString("opdesc");
            String errorcode = rowData.getString("errorcode");
            // Both values come from the clicked row, so the log list shows calls with exactly that
            // description and error code, with no API or app limit.
            QFilter filter = new QFilter("opdesc", "=", opdesc).and(new QFilter("errorcode", "=", errorcode));
            ReportFormUtil.openApiLogBillList(this, Collections.singletonList(filter), getLogTimeFilter());
        }
    }

    /**
     * Reads the value of the first report filter and maps "0" to today, "1" to this week and any
     * other non-empty value to past month, matching the windows the data plugin uses. An empty
     * value or no filters at all gives today.
     */
    private String getLogTimeFilter() {
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        if (CollectionUtil.isNotEmpty(qFilters)) {
            String curReportTimeFilter = qFilters.get(0).getValue().toString();
            if (StringUtil.isNotEmpty(curReportTimeFilter)) {
                switch (curReportTimeFilter) {
                    case "0":
                        return OpenApiLogTimeFilterEnum.TODAY.getCode();
                    case "1":
                        return OpenApiLogTimeFilterEnum.THISWEEK.getCode();
                    default:
                        return OpenApiLogTimeFilterEnum.PAST_MONTH.getCode();
                }
            } else {
                return OpenApiLogTimeFilterEnum.TODAY.getCode();
            }
        }
        return OpenApiLogTimeFilterEnum.TODAY.getCode();
    }
}
