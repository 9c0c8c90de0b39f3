// Stand-in for the platform: a list view; it lists the stored records of its entity through its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    private final List<Object> selected = new ArrayList<>();

    private ListDataProvider provider;

    private int refreshes;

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

    /** The rows: the list's filters and those its plug-ins add in setFilter, through its data provider. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(getFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        return provider().getData(getEntityTypeId(), filters);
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
            selected.clear();
            result.setMessage("删除成功");
        }
    }

    @Override
    public List<String> describe() {
        List<String> out = super.describe();
        List<DynamicObject> rows = rows();
        out.add("  list " + getEntityTypeId() + ": " + rows.size() + " rows" + (selected.isEmpty() ? "" : ", selected " + selected));
        for (DynamicObject row : rows) {
            out.add("    " + row.getValues());
        }
        return out;
    }
}
