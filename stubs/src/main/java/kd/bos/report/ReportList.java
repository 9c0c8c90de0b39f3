// Stand-in for the platform: a report's grid; it shows the rows of the last query, hiding the columns the user setting hides.
package kd.bos.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    private DynamicObjectCollection rows;

    private Set<String> noLinkKeys = new LinkedHashSet<>();

    private List<String> columns = new ArrayList<>();

    private List<String> links = new ArrayList<>();

    private final Set<String> filterable = new LinkedHashSet<>();

    private final Set<String> sortable = new LinkedHashSet<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    /** The columns the report metadata names, and those shown as links. */
    public void setColumns(List<String> columns, List<String> links) {
        this.columns = columns;
        this.links = links;
    }

    public Set<String> getFilterable() {
        return filterable;
    }

    public Set<String> getSortable() {
        return sortable;
    }

    public void setRows(DynamicObjectCollection rows, Set<String> noLinkKeys) {
        this.rows = rows;
        this.noLinkKeys = noLinkKeys;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The columns the user setting of this grid hides (a TRUE entry). */
    @SuppressWarnings("unchecked")
    public Set<String> getHidden() {
        Set<String> hidden = new LinkedHashSet<>();
        String text = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getFormId() + "_" + key + "_reportcolumnsmap");
        if (text != null) {
            for (Map.Entry<String, Boolean> e : ((Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(text)).entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) {
                    hidden.add(e.getKey());
                }
            }
        }
        return hidden;
    }

    /** The host clicks a link cell of a row. */
    public void clickLink(String field, int row) {
        if (rows == null || row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("no report row " + row);
        }
        if (!links.contains(field) || noLinkKeys.contains(field)) {
            throw new IllegalArgumentException(field + " is not a link");
        }
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row, rows.get(row)));
        }
    }

    /** A row as shown: the visible columns, dates as days. */
    public Map<String, Object> shown(DynamicObject row) {
        Set<String> hidden = getHidden();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String c : columns) {
            if (!hidden.contains(c)) {
                Map<String, Object> spec = row.getDataEntityType().field(c);
                Object v = row.get(c);
                if (v != null && spec != null && "date".equals(spec.get("type"))) {
                    v = new SimpleDateFormat("yyyy-MM-dd").format(DynamicObject.toDate(v));
                }
                out.put(c, v);
            }
        }
        return out;
    }

    @Override
    public String describe() {
        StringBuilder s = new StringBuilder("report filter " + filterable + " sort " + sortable);
        if (rows != null) {
            s.append("\n      ").append(rows.size()).append(" rows, hidden ").append(getHidden());
            for (DynamicObject row : rows) {
                s.append("\n      ").append(shown(row));
            }
        }
        return s.toString();
    }
}
