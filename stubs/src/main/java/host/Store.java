// Stand-in host: the in-memory entity store, keyed by entity number; entities mapped to a table write through to it.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(Meta.stored(entity), Store::preset);
    }

    /** A new table holding the preset records its entity's metadata lists under "rows". */
    private static Map<Long, DynamicObject> preset(String entity) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        JSONObject meta = Meta.entity(entity);
        JSONArray preset = meta == null ? null : meta.getJSONArray("rows");
        if (preset != null) {
            for (Object row : preset) {
                DynamicObject o = fromJson(entity, (JSONObject) row);
                o.set("id", toId(o.getPkValue()));
                rows.put((Long) o.getPkValue(), o);
            }
        }
        return rows;
    }

    public static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        return Long.valueOf(id.toString().trim());
    }

    /** Saves a copy of the object, giving it (and its entry rows) an id when it has none. */
    public static synchronized DynamicObject save(DynamicObject o) {
        for (Map.Entry<String, Map<String, Object>> f : o.getDataEntityType().fields().entrySet()) {
            Object max = f.getValue().get("length");
            Object v = o.get(f.getKey());
            if (max != null && v instanceof String && ((String) v).length() > ((Number) max).intValue()) {
                throw new kd.bos.exception.KDBizException("value too long for type character varying(" + max + "): " + f.getKey());
            }
        }
        Long id = toId(o.getPkValue());
        if (id == null || id == 0L) {
            id = newId();
            o.set("id", id);
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.set("seq", ++seq);
                    Long rowId = toId(row.getPkValue());
                    if (rowId == null || rowId == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
        String entity = o.getDataEntityType().getName();
        JSONObject meta = Meta.entity(entity);
        if (meta != null && meta.getBooleanValue("tree")) {
            treeLevels(entity, o);
        }
        DynamicObject stored = o.copy();
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject) {
                e.setValue(((DynamicObject) e.getValue()).getPkValue());
            }
        }
        table(entity).put(id, stored);
        writeThrough(entity, stored);
        return o;
    }

    /** A tree's node sits one level below its parent (1 at the top); the parent is no longer a leaf. */
    private static void treeLevels(String entity, DynamicObject o) {
        DynamicObject parent = o.getDynamicObject("parent");
        o.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        o.set("isleaf", find(entity, new QFilter("parent", "=", o.getPkValue())).isEmpty());
        if (parent != null && table(entity).containsKey(toId(parent.getPkValue()))) {
            table(entity).get(toId(parent.getPkValue())).set("isleaf", false);
        }
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (matches(o, filters)) {
                out.add(o.copy());
            }
        }
        return out;
    }

    public static boolean matches(DynamicObject o, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized DynamicObject byId(String entity, Object id) {
        DynamicObject o = table(entity).get(toId(id));
        return o == null ? null : o.copy();
    }

    /** The stored object a base data field points at; an unknown id gives an object holding only that id. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject o = entity == null ? null : byId(entity, id);
        if (o == null) {
            o = new DynamicObject(new DynamicObjectType(entity == null ? "ref" : entity));
            o.set("id", toId(id));
        }
        return o;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : table(entity).entrySet()) {
            if (matches(e.getValue(), filters)) {
                ids.add(e.getKey());
            }
        }
        JSONObject meta = Meta.entity(entity);
        for (Long id : ids) {
            table(entity).remove(id);
            if (meta != null && meta.getString("table") != null) {
                DB.execute(null, "DELETE FROM " + meta.getString("table") + " WHERE " + meta.getString("pk") + " = ?", new Object[]{id});
                for (Map<String, Object> f : Meta.fieldsOf(entity).values()) {
                    if (f.get("table") != null) {
                        writeRows(f, id, new ArrayList<>());
                    }
                }
            }
        }
        return ids.size();
    }

    /** The rows of a multi-select base data field from base data objects, rows, ids or "id,id" text. */
    public static DynamicObjectCollection mulBasedata(Map<String, Object> spec, Object value) {
        DynamicObject holder = new DynamicObject(new DynamicObjectType("mulbasedata", java.util.Collections.singletonMap("v", spec)));
        DynamicObjectCollection rows = holder.getDynamicObjectCollection("v");
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList(value.toString().split(","));
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getValues().containsKey("fbasedataid")) {
                rows.add((DynamicObject) item);
            } else if (item != null && !item.toString().trim().isEmpty()) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", item instanceof DynamicObject ? item : reference((String) spec.get("entity"), item));
                row.set("fbasedataid_id", toId(item));
            }
        }
        return rows;
    }

    /** Builds an object of the entity from JSON: arrays become entry rows. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObjectType type = new DynamicObjectType(entity);
        return fill(new DynamicObject(type), type, json);
    }

    private static DynamicObject fill(DynamicObject o, DynamicObjectType type, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    fill(rows.addNew(), rows.getDynamicObjectType(), (JSONObject) r);
                }
                continue;
            }
            Map<String, Object> spec = type.field(e.getKey());
            if (spec != null && "date".equals(spec.get("type"))) {
                v = DynamicObject.toDate(v);
            } else if (spec != null && "mulbasedata".equals(spec.get("type")) && v != null) {
                v = mulBasedata(spec, v);
            }
            o.set(e.getKey(), v);
        }
        return o;
    }

    private static void writeThrough(String entity, DynamicObject o) {
        JSONObject meta = Meta.entity(entity);
        if (meta == null || meta.getString("table") == null) {
            return;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(meta.getString("pk"));
        vals.add(o.getPkValue());
        for (Map.Entry<String, Map<String, Object>> f : o.getDataEntityType().fields().entrySet()) {
            Object column = f.getValue().get("column");
            if (column != null) {
                cols.add(column.toString());
                vals.add(sqlValue(o.get(f.getKey())));
            }
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < cols.size(); i++) {
            marks.append(", ?");
        }
        DB.execute(null, "MERGE INTO " + meta.getString("table") + " (" + String.join(", ", cols) + ") KEY ("
                + meta.getString("pk") + ") VALUES (" + marks + ")", vals.toArray());
        for (Map.Entry<String, Map<String, Object>> f : o.getDataEntityType().fields().entrySet()) {
            if (f.getValue().get("table") != null) {
                writeRows(f.getValue(), o.getPkValue(), o.getDynamicObjectCollection(f.getKey()));
            }
        }
    }

    /** An entry kept in its own table: its rows there are replaced by the saved ones (none on delete). */
    @SuppressWarnings("unchecked")
    private static void writeRows(Map<String, Object> entry, Object parentId, List<DynamicObject> rows) {
        String table = entry.get("table").toString();
        DB.execute(null, "DELETE FROM " + table + " WHERE " + entry.get("parent") + " = ?", new Object[]{parentId});
        Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) entry.get("fields");
        for (DynamicObject row : rows) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            cols.add(entry.get("pk").toString());
            vals.add(row.getPkValue());
            cols.add(entry.get("parent").toString());
            vals.add(parentId);
            for (Map.Entry<String, Map<String, Object>> f : fields.entrySet()) {
                if (f.getValue().get("column") != null) {
                    cols.add(f.getValue().get("column").toString());
                    vals.add(sqlValue(row.get(f.getKey())));
                }
            }
            DB.execute(null, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof Collection) {
            return null;
        }
        return v == null ? null : v instanceof Number ? v : v.toString();
    }
}
