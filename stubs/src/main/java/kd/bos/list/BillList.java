// Stand-in for the platform: the grid of a list form; selection and refresh go to its list view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    private ListView list() {
        return (ListView) view;
    }

    /** The columns: the listed entity's fields. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (String name : Meta.fieldsOf(list().getEntityTypeId()).keySet()) {
            fields.add(new ListField(name));
        }
        return fields;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void clearSelection() {
        list().getSelectedIds().clear();
    }

    public void refresh() {
        list().refresh();
    }
}
