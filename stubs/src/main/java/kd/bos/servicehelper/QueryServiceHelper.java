// Stand-in for the platform: plain-row queries over the stand-in entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = entryRows(Store.find(entity, filters), selectFields, filters);
        // The order-by is applied here by sorting the fetched records in memory (see sort),
        // whereas the platform's query hands the ordering to its database.
        sort(found, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity + "_query", null), null);
        for (DynamicObject o : found) {
            String entry = entryOf(o, selectFields);
            if (entry == null) {
                rows.add(project(o, selectFields, rows.getDynamicObjectType()));
                continue;
            }
            for (DynamicObject entryRow : o.getDynamicObjectCollection(entry)) {
                DynamicObject row = project(o, selectFields, rows.getDynamicObjectType());
                for (String item : selectFields.split(",")) {
                    String[] parts = item.trim().split("(?i)\\s+as\\s+");
                    String path = parts[0].trim();
                    if (path.toLowerCase().startsWith(entry + ".")) {
                        Object v = entryRow.get(path.substring(entry.length() + 1));
                        row.set(parts.length > 1 ? parts[1].trim() : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The entry a selected field reads through: the query then gives one row per entry row. */
    private static String entryOf(DynamicObject o, String selectFields) {
        for (String item : selectFields.split(",")) {
            String path = item.trim().toLowerCase();
            int dot = path.indexOf('.');
            java.util.Map<String, Object> spec = dot < 0 ? null : o.getDataEntityType().field(path.substring(0, dot));
            if (spec != null && "entry".equals(spec.get("type"))) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    /** The query's rows as a data set whose columns are the selected fields (or their aliases). */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].trim().isEmpty()) {
                names.add((parts.length > 1 ? parts[1] : parts[0]).trim());
            }
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : query(entity, selectFields, filters, orderBy)) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = o.get(names.get(i));
            }
            rows.add(values);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the records passing the filters, in the order asked, at most limit of them. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> found = Store.find(entity, filters);
        sort(found, orderBy);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : found) {
            if (ids.size() >= limit) {
                break;
            }
            ids.add(o.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    /** Selecting an entry's field gives one row per entry row that passes the filters, as a join does. */
    private static List<DynamicObject> entryRows(List<DynamicObject> found, String selectFields, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : found) {
            String entry = null;
            for (String item : selectFields.split(",")) {
                String head = item.trim().split("[.\\s]")[0];
                Map<String, Object> spec = o.getDataEntityType().field(head);
                entry = spec != null && "entry".equals(spec.get("type")) ? head : entry;
            }
            DynamicObjectCollection rows = entry == null ? null : o.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                out.add(o);
                continue;
            }
            for (DynamicObject row : rows) {
                DynamicObject one = o.copy();
                DynamicObjectCollection only = one.getDynamicObjectCollection(entry);
                only.clear();
                only.add(row);
                if (Store.matches(one, filters)) {
                    out.add(one);
                }
            }
        }
        return out;
    }

    /** A plain row of the selected fields ("a.b as c" is read under c); a reference gives its id. */
    static DynamicObject project(DynamicObject o, String selectFields, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            if (path.isEmpty()) {
                continue;
            }
            Object v = o.get(path);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.set(parts.length > 1 ? parts[1].trim() : path, v);
        }
        return row;
    }

    /** Sorts by "a desc, b" as the order-by clause says. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> all = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            all = all == null ? one : all.thenComparing(one);
        }
        rows.sort(all);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        // Here a null sorts before any value when ascending and after it when descending; in the
        // platform the database decides where nulls fall, and databases differ on this.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
