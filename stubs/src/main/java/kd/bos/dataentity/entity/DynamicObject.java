// Stand-in for the platform: a dynamic entity, a map of properties that reads dotted paths.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    /** What an unset field of a type reads as. */
    private static final Map<Object, Object> DEFAULTS = new java.util.HashMap<>();

    static {
        DEFAULTS.put("boolean", Boolean.FALSE);
        DEFAULTS.put("text", "");
        DEFAULTS.put("int", 0);
        DEFAULTS.put("long", 0L);
        DEFAULTS.put("decimal", BigDecimal.ZERO);
    }

    private final DynamicObjectType type;

    /** Keys are kept in lower case: property names are case-insensitive. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    private transient DataEntityState dataEntityState;

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    private transient Object parent;

    /** The object whose entry holds this row; null for a header. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stored properties, in the order they were set (stand-in only). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        Map<String, Object> spec = type.field(key);
        if (spec != null && "entry".equals(spec.get("type")) && value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            return;
        }
        if (spec != null && "localized".equals(spec.get("type")) && !(value instanceof OrmLocaleValue) && value != null) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((lang, v) -> text.put(lang.toString(), v == null ? null : v.toString()));
            } else {
                text.setLocaleValue(value.toString());
            }
            value = text;
        }
        values.put(key, value);
    }

    /** Reads a property or a dotted path (appid.id); a base data reference is loaded from the store. */
    public Object get(String path) {
        String key = path.toLowerCase();
        if (values.containsKey(key)) {
            return resolve(key, values.get(key));
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            Map<String, Object> spec = type.field(key);
            if (spec != null && ("entry".equals(spec.get("type")) || "mulbasedata".equals(spec.get("type")))) {
                return getDynamicObjectCollection(key);
            }
            if (spec != null && DEFAULTS.containsKey(spec.get("type"))) {
                return DEFAULTS.get(spec.get("type"));
            }
            Map<String, Object> base = key.endsWith("_id") ? type.field(key.substring(0, key.length() - 3)) : null;
            if (base != null && "basedata".equals(base.get("type"))) {
                Object ref = get(key.substring(0, key.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
            }
            // In this stub, a property that the type does not define reads as null, while the
            // platform throws.
            return null;
        }
        Object head = get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if ((head instanceof String || head instanceof LocaleString) && rest.matches("[a-z]{2}_[a-z]{2}")) {
            return head instanceof LocaleString ? ((LocaleString) head).getOrDefault(path.substring(dot + 1), head.toString()) : head;
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        return null;
    }

    private Object resolve(String key, Object raw) {
        Map<String, Object> spec = type.field(key);
        if (raw == null || raw instanceof DynamicObject || spec == null || !"basedata".equals(spec.get("type"))) {
            return raw;
        }
        if ("".equals(raw) || "0".equals(raw.toString())) {
            return null;
        }
        return Store.reference((String) spec.get("entity"), raw);
    }

    /**
     * Indexes the values in the order they were first set, not by the property's place in the type
     * as the platform does.
     */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toBig(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBig(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBig(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        Map<String, Object> spec = type.field(key);
        DynamicObjectCollection rows = spec != null && "mulbasedata".equals(spec.get("type"))
                ? new MulBasedataDynamicObjectCollection(type.entryType(key), this) : new DynamicObjectCollection(type.entryType(key), this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        values.put(key, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString s = new LocaleString(v == null ? null : v.toString());
        return s;
    }

    /** A deep copy: entry rows are copied, references are kept. */
    public DynamicObject copy() {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), o) : new DynamicObjectCollection(src.getDynamicObjectType(), o);
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            o.values.put(e.getKey(), v);
        }
        return o;
    }

    static BigDecimal toBig(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** Dates are kept as Date; text in yyyy-MM-dd[ HH:mm:ss] and epoch millis are read too. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
