// Stand-in for the platform: a report form's view; its query runs the data plug-in and fills the report list.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    private final Map<String, String> filterValues = new LinkedHashMap<>();

    private final List<FilterItemInfo> headFilters = new ArrayList<>();

    private String sortInfo;

    private ReportQueryParam queryParam;

    private boolean pending;

    public ReportView(FormHost host, FormShowParameter parameter, JSONObject meta, FormView parent) {
        super(host, parameter, meta, parent);
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                out.add((AbstractReportFormPlugin) p);
            }
        }
        return out;
    }

    /** The report list the metadata names. */
    public ReportList getReportList() {
        return getControl(meta.getString("reportList"));
    }

    /** After the open events: the filter container gets its columns, the report list its sort and filter flags. */
    @Override
    public void opened() {
        JSONArray filters = meta.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            String[] column = filters.getString(i).split("=", 2);
            filterColumns.add(new FilterColumn(column[0], column.length > 1 ? column[1] : ""));
        }
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.fireFilterContainerInit(new FilterContainerInitEvent(this, filterColumns), getQueryParam());
        }
        for (FilterColumn c : filterColumns) {
            filterValues.put(c.getFieldName(), c.getDefaultValue());
        }
        queryParam = null;
        ReportList list = getReportList();
        List<String> columns = new ArrayList<>();
        JSONArray declared = meta.getJSONArray("columns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(declared.getString(i));
        }
        List<String> links = new ArrayList<>();
        JSONArray linkColumns = meta.getJSONArray("links");
        for (int i = 0; linkColumns != null && i < linkColumns.size(); i++) {
            links.add(linkColumns.getString(i));
        }
        list.setColumns(columns, links);
        List<SortAndFilterEvent> events = new ArrayList<>();
        for (String c : columns) {
            events.add(new SortAndFilterEvent(c));
        }
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.setSortAndFilter(events);
        }
        for (SortAndFilterEvent e : events) {
            if (e.isFilter()) {
                list.getFilterable().add(e.getColumnName());
            }
            if (e.isSort()) {
                list.getSortable().add(e.getColumnName());
            }
        }
    }

    /** The filter container's value of a field (empty clears it). */
    public void setFilterValue(String field, String value) {
        if (!filterValues.containsKey(field)) {
            throw new IllegalArgumentException("no filter " + field);
        }
        filterValues.put(field, value);
        queryParam = null;
    }

    /** A header filter of a column that allows one. */
    public void addHeadFilter(String prop, String compareType, Object value) {
        if (!getReportList().getFilterable().contains(prop)) {
            throw new IllegalArgumentException("column " + prop + " cannot be filtered");
        }
        headFilters.add(new FilterItemInfo(prop, compareType, value));
        queryParam = null;
    }

    /** The header sort of a column that allows it ("cnt desc"). */
    public void setSortInfo(String sortInfo) {
        String column = sortInfo.trim().split("\\s+")[0];
        if (!getReportList().getSortable().contains(column)) {
            throw new IllegalArgumentException("column " + column + " cannot be sorted");
        }
        this.sortInfo = sortInfo.trim();
        queryParam = null;
    }

    /** The query as the filters stand: a filter value gives "field = value". */
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = new ReportQueryParam();
            for (Map.Entry<String, String> e : filterValues.entrySet()) {
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    queryParam.getFilter().getQFilters().add(new QFilter(e.getKey(), "=", e.getValue()));
                }
            }
            for (FilterItemInfo item : headFilters) {
                queryParam.getFilter().getTableHeadFilterItems().add(new FilterItemInfo(item.getPropName(), item.getCompareType(), item.getValue()));
            }
            queryParam.setSortInfo(sortInfo);
        }
        return queryParam;
    }

    /** As the platform's, a refresh asked for in an event handler runs its query when the handler has returned (the host's settle). */
    public void refresh() {
        pending = true;
    }

    /** Runs the refresh asked for, if any. */
    public void settle() {
        if (pending) {
            pending = false;
            query();
        }
    }

    /** Runs the query: beforeQuery, the data plug-in, processRowData and packageData; the report list shows the rows. */
    public void query() {
        queryParam = null;
        ReportQueryParam param = getQueryParam();
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.beforeQuery(param);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(getEntityId()), null);
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(meta.getString("dataPlugin"))
                    .getDeclaredConstructor().newInstance();
            data.setQueryParam(param);
            try (DataSet ds = data.query(param, null)) {
                Field[] fields = ds.getRowMeta().getFields();
                for (Row r : ds) {
                    DynamicObject o = rows.addNew();
                    for (int i = 0; i < fields.length; i++) {
                        o.set(fields[i].getName(), r.get(i));
                    }
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query failed: " + e, e);
        }
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.processRowData(meta.getString("reportList"), rows, param);
        }
        Set<String> noLink = new LinkedHashSet<>();
        PackageDataEvent e = new PackageDataEvent(this, noLink);
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.packageData(e);
        }
        getReportList().setRows(rows, noLink);
    }

    @Override
    protected void doOperation(String type, OperationResult result) {
        if ("refresh".equals(type)) {
            query();
            // a report's values are shown, not saved: nothing is left unsaved
            model.setDataChanged(false);
        } else {
            super.doOperation(type, result);
        }
    }

    @Override
    public List<String> describe() {
        List<String> out = super.describe();
        out.add(1, "  filters " + filterValues + (headFilters.isEmpty() ? "" : " header " + headText()) + (sortInfo == null ? "" : " sort " + sortInfo));
        return out;
    }

    private List<String> headText() {
        List<String> out = new ArrayList<>();
        for (FilterItemInfo i : headFilters) {
            out.add(i.getPropName() + " " + i.getCompareType() + " " + i.getValue());
        }
        return out;
    }
}
