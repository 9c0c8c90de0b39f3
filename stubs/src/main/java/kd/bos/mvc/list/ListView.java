// Stand-in for the platform: a list view; it lists the stored records of its entity through its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    private final List<Object> selected = new ArrayList<>();

    private ListDataProvider provider;

    private int refreshes;

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    private final ControlFilters controlFilters = new ControlFilters();

    private final Map<String, List<Object>> chosen = new LinkedHashMap<>();

    private QFilter fastFilter;

    /** The selected rows as they were listed when selected: number and name are kept past a delete. */
    private final java.util.Map<Object, ListSelectedRow> listed = new java.util.HashMap<>();

    public ListView(FormHost host, ListShowParameter parameter, JSONObject meta, FormView parent) {
        super(host, parameter, meta, parent);
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    /** The bill form a record opens in. */
    public String getBillFormId() {
        String id = getListShowParameter().getBillFormId();
        return id != null ? id : meta.getString("billFormId");
    }

    /** The entity listed: the list's own, else its bill form's. */
    public String getEntityTypeId() {
        if (meta.getString("entity") != null) {
            return meta.getString("entity");
        }
        JSONObject bill = Meta.form(getBillFormId());
        return bill != null && bill.getString("entity") != null ? bill.getString("entity") : getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getEntityTypeId();
    }

    public List<QFilter> getFilters() {
        return getListShowParameter().getListFilterParameter().getQFilters();
    }

    /**
     * The rows: the list's filters, the filter container's date ranges and chosen values and those the plug-ins add
     * in setFilter, then the fast search, through its data provider.
     */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(getFilters());
        for (FilterColumn c : filterColumns) {
            Date[] range = dateRange(c.getDefaultValue());
            if (range != null) {
                filters.add(new QFilter(c.getFieldName(), ">=", range[0]).and(new QFilter(c.getFieldName(), "<", range[1])));
            }
        }
        for (Map.Entry<String, List<Object>> c : chosen.entrySet()) {
            filters.add(new QFilter(c.getKey(), "in", c.getValue()));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        if (fastFilter != null) {
            filters.add(fastFilter);
        }
        return provider().getData(getEntityTypeId(), filters);
    }

    /** The days a date filter's option code covers: today, this week, past month, past three months; none for others. */
    static Date[] dateRange(String code) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.DATE, 1);
        Calendar from = (Calendar) today.clone();
        if ("10".equals(code)) {
            from.setFirstDayOfWeek(Calendar.MONDAY);
            from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            if (from.after(today)) {
                from.add(Calendar.DATE, -7);
            }
        } else if ("51".equals(code)) {
            from.add(Calendar.MONTH, -1);
        } else if ("24".equals(code)) {
            from.add(Calendar.MONTH, -3);
        } else if (!"13".equals(code)) {
            return null;
        }
        return new Date[]{from.getTime(), end.getTime()};
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** After the open events the filter container gets its columns (metadata "filters": "field=default" in order). */
    @Override
    public void opened() {
        JSONArray filters = meta.getJSONArray("filters");
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            String[] column = filters.getString(i).split("=", 2);
            filterColumns.add(new FilterColumn(column[0], column.length > 1 ? column[1] : ""));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
    }

    /** Chooses values of a filter field (none clears it), then searches. */
    public void filter(String field, List<Object> values) {
        if (values.isEmpty()) {
            chosen.remove(field);
        } else {
            chosen.put(field, values);
        }
        controlFilters.setCurrentControlFilter(values.isEmpty() ? null : new ControlFilter(field, values));
        searchClicked();
    }

    /** Fast search of the text in the field the metadata names ("fastSearch"); empty text clears it. */
    public void search(String text) {
        fastFilter = text == null || text.isEmpty() ? null : new QFilter(meta.getString("fastSearch"), "like", "%" + text + "%");
        searchClicked();
    }

    /** The search is clicked: the plug-ins hear it, then the list loads again. */
    private void searchClicked() {
        List<QFilter> fast = new ArrayList<>();
        if (fastFilter != null) {
            fast.add(fastFilter);
        }
        FilterContainerSearchClickArgs click = new FilterContainerSearchClickArgs(this, fast);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(click);
            }
        }
        refresh();
    }

    /** Clicks a link cell of a listed row (from 0): the list plug-ins hear it, then, unless cancelled, the grid's listeners. */
    public void clickLink(String field, int row) {
        List<DynamicObject> rows = rows();
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("no list row " + row);
        }
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, field, row, rows.get(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (args.isCancel()) {
            return;
        }
        for (Control c : new ArrayList<>(getControls().values())) {
            if (c instanceof BillList) {
                for (HyperLinkClickListener l : ((BillList) c).getHyperListeners()) {
                    l.hyperLinkClick(event);
                }
            }
        }
    }

    private ListDataProvider provider() {
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            for (AbstractFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        }
        return provider;
    }

    /** Queries the rows again. */
    public void refresh() {
        refreshes++;
        rows();
    }

    public int getRefreshes() {
        return refreshes;
    }

    /** The selected rows with their names and numbers as listed. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : selected) {
            ListSelectedRow row = listed.get(id);
            if (row == null) {
                DynamicObject o = Store.byId(getEntityTypeId(), id);
                row = new ListSelectedRow(Store.toId(id), o == null ? null : o.getString("number"), o == null ? null : o.getString("name"));
            }
            rows.add(row);
        }
        return rows;
    }

    public List<Object> getSelectedIds() {
        return selected;
    }

    public void select(List<Object> ids) {
        selected.clear();
        selected.addAll(ids);
        listed.clear();
        for (Object id : ids) {
            DynamicObject o = Store.byId(getEntityTypeId(), id);
            listed.put(id, new ListSelectedRow(Store.toId(id), o == null ? null : o.getString("number"), o == null ? null : o.getString("name")));
        }
    }

    @Override
    protected void doOperation(String type, OperationResult result) {
        if ("delete".equals(type)) {
            for (Object id : selected) {
                Store.delete(getEntityTypeId(), new QFilter("id", "=", id));
                result.getSuccessPkIds().add(id);
            }
            result.setMessage("删除成功");
        }
    }

    /** A delete clears the selection once its after-events have read it. */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if (result.isSuccess() && !result.getSuccessPkIds().isEmpty()) {
            selected.removeAll(result.getSuccessPkIds());
        }
        return result;
    }

    @Override
    public List<String> describe() {
        List<String> out = super.describe();
        List<DynamicObject> rows = rows();
        for (FilterColumn c : filterColumns) {
            out.add("  filter " + c.getFieldName() + " = " + c.getDefaultValue());
        }
        out.add("  list " + getEntityTypeId() + ": " + rows.size() + " rows" + (selected.isEmpty() ? "" : ", selected " + selected));
        for (DynamicObject row : rows) {
            out.add("    " + row.getValues());
        }
        return out;
    }
}
