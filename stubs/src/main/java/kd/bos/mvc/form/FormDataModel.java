// Stand-in for the platform: the data model of a view; a set value fires propertyChanged on the view's plug-ins.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.Objects;

import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel implements IDataModel {

    private final FormView view;

    private final String entity;

    private DynamicObject data;

    private boolean changed;

    private int initDepth;

    private final Map<String, Integer> currentRows = new java.util.HashMap<>();

    public FormDataModel(FormView view, String entity) {
        this.view = view;
        this.entity = entity;
        this.data = newData();
    }

    private DynamicObject newData() {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        o.set("id", 0L);
        for (Map.Entry<String, Map<String, Object>> f : o.getDataEntityType().fields().entrySet()) {
            if (f.getValue().containsKey("default")) {
                o.set(f.getKey(), f.getValue().get("default"));
            }
            if (f.getValue().get("rows") != null) {
                for (int i = 0; i < ((Number) f.getValue().get("rows")).intValue(); i++) {
                    o.getDynamicObjectCollection(f.getKey()).addNew();
                }
            }
        }
        if (view.getMeta().getJSONObject("defaults") != null) {
            view.getMeta().getJSONObject("defaults").forEach(o::set);
        }
        if ("parameter".equals(view.getMeta().getString("kind"))) {
            // a parameter form's new data holds the parameter values stored for its fields
            for (String field : o.getDataEntityType().fields().keySet()) {
                if (Settings.get(field) != null) {
                    o.set(field, Settings.get(field));
                }
            }
        }
        return o;
    }

    public String getEntity() {
        return entity;
    }

    /** Puts a loaded object in the model (stand-in only). */
    public void setData(DynamicObject data) {
        this.data = data;
        this.changed = false;
    }

    public void createNewData() {
        data = newData();
        changed = false;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub, which always returns the whole object with its entry rows;
     * on the platform, getDataEntity(true) is the call that also loads the entry rows.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** A field only an entry's rows hold is read on the entry's current row. */
    public Object getValue(String key) {
        String entry = rowEntryOf(key);
        return entry == null ? read(data, key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    /** A text field set empty reads "", as an unset one does. */
    private static Object read(DynamicObject o, String key) {
        Object v = o.get(key);
        Map<String, Object> spec = o.getDataEntityType().field(key);
        return v == null && spec != null && "text".equals(spec.get("type")) ? "" : v;
    }

    /** The entry whose rows hold that field when the header does not, else null. */
    private String rowEntryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.field(key) != null) {
            return null;
        }
        for (Map.Entry<String, Map<String, Object>> f : type.fields().entrySet()) {
            Object rowFields = f.getValue().get("fields");
            if ("entry".equals(f.getValue().get("type")) && rowFields instanceof Map && ((Map<?, ?>) rowFields).containsKey(key.toLowerCase())) {
                return f.getKey();
            }
        }
        return null;
    }

    /** The row the user is on (the last row edited), 0 at first. */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    public Object getValue(String key, int row) {
        if (row < 0) {
            return getValue(key);
        }
        DynamicObjectCollection rows = entryOf(key);
        return row < rows.size() ? read(rows.get(row), key) : null;
    }

    public void setValue(String key, Object value) {
        String entry = rowEntryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        set(data, key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = entryOf(key);
        if (row >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + row + " of " + rows.size() + " for " + key);
        }
        String entry = rowEntryOf(key);
        if (entry != null) {
            setEntryCurrentRowIndex(entry, row);
        }
        set(rows.get(row), key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Map<String, Object> spec = target.getDataEntityType().field(key);
        Object v = convert(spec, value);
        Object old = target.get(key);
        target.set(key, v);
        if (!Objects.equals(plain(old), plain(v))) {
            changed = true;
            if (initDepth == 0) {
                PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(row, target, v)});
                for (AbstractFormPlugin p : view.getPlugins()) {
                    p.propertyChanged(args);
                }
            }
        }
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Values from the shell arrive as text: a field's type in the metadata converts them. */
    private static Object convert(Map<String, Object> spec, Object value) {
        if (spec == null || value == null) {
            return value;
        }
        String type = String.valueOf(spec.get("type"));
        String text = value.toString().trim();
        switch (type) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return text.isEmpty() || "0".equals(text) ? null : Store.reference((String) spec.get("entity"), value);
            case "text":
                return value instanceof String ? value : value.toString();
            case "mulbasedata":
                return Store.mulBasedata(spec, value);
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "int":
                return value instanceof Integer ? value : text.isEmpty() ? 0 : Integer.valueOf(text);
            case "long":
                return value instanceof Long ? value : text.isEmpty() ? 0L : Long.valueOf(text);
            case "decimal":
                return value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(text.isEmpty() ? "0" : text);
            case "date":
                return DynamicObject.toDate(value);
            default:
                return value;
        }
    }

    /** The entry whose row fields hold the key; with one entry only, that one. */
    private DynamicObjectCollection entryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        String only = null;
        int entries = 0;
        for (Map.Entry<String, Map<String, Object>> f : type.fields().entrySet()) {
            if ("entry".equals(f.getValue().get("type"))) {
                entries++;
                only = f.getKey();
                Object rowFields = f.getValue().get("fields");
                if (rowFields instanceof Map && ((Map<?, ?>) rowFields).containsKey(key.toLowerCase())) {
                    return data.getDynamicObjectCollection(f.getKey());
                }
            }
        }
        if (entries == 1) {
            return data.getDynamicObjectCollection(only);
        }
        throw new IllegalArgumentException("no entry holds field " + key + " in " + entity);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        return appendEntryRow(entryKey, -1);
    }

    /** Adds a row to the entry; in a tree entry, a child of the row at parentRowIndex (-1: a top row). */
    public int appendEntryRow(String entryKey, int parentRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Object pid = parentRowIndex < 0 ? null : rows.get(parentRowIndex).getPkValue();
        DynamicObject row = rows.addNew();
        for (Map.Entry<String, Map<String, Object>> f : rows.getDynamicObjectType().fields().entrySet()) {
            if (f.getValue().containsKey("default")) {
                row.set(f.getKey(), f.getValue().get("default"));
            }
        }
        if (pid != null) {
            row.set("pid", pid);
        }
        int index = rows.size() - 1;
        row.set("seq", index + 1);
        // a new row has its id at once: a tree entry's child rows name it as their pid
        row.set("id", Store.newId());
        changed = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(() -> entryKey, new RowDataEntity[]{new RowDataEntity(index, row)});
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterAddRow(args);
        }
        return index;
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        changed = true;
    }

    /** Deletes those rows at once; the rest are numbered again. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                entry.remove(sorted[i]);
            }
        }
        updateEntryCache(entry);
        changed = true;
    }

    /** Numbers the rows again (seq 1..n). */
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * Does nothing in this stub, where the model's data stays in memory; the platform's
     * updateCache writes the model's data back to its cache.
     */
    public void updateCache() {
    }
}
