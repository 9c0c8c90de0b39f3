// Stand-in for the platform: a query filter, evaluated by the stand-in store over its objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter written as "property op ?" (the property may be an expression such as "cnt-successcnt"). */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = Pattern.compile("^(.*?)\\s*(>=|<=|<>|!=|=|>|<)\\s*\\?\\s*$").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read filter " + expression);
        }
        return new QFilter(m.group(1).trim(), m.group(2), params.length == 0 ? null : params[0]);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes: the nested filters are joined left to right. */
    public boolean test(DynamicObject o) {
        boolean result = testSelf(o);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(o);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject o) {
        if (property == null || "1".equals(property)) {
            return !(value != null && !"1".equals(value.toString()));
        }
        List<Object> found = new ArrayList<>();
        if (property.matches("[\\w.]+")) {
            collect(o, property.toLowerCase(), found);
        } else {
            found.add(host.Expr.eval(property, o::get));
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        for (Object v : found) {
            boolean hit = compare(v);
            if (hit) {
                return !negative;
            }
        }
        return negative;
    }

    /** The values at a path; a path through entry rows gives one value a row. */
    private static void collect(Object o, String path, List<Object> out) {
        if (o instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) o) {
                collect(row, path, out);
            }
            return;
        }
        if (!(o instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) o;
        if (d.getValues().containsKey(path) || !path.contains(".")) {
            out.add(d.get(path));
            return;
        }
        int dot = path.indexOf('.');
        Object head = d.get(path.substring(0, dot));
        if (head == null) {
            // an unset reference's id column holds 0
            out.add("id".equals(path.substring(dot + 1)) ? (Object) 0L : null);
        } else {
            collect(head, path.substring(dot + 1), out);
        }
    }

    /** The positive form of the compare: "!=" and "not ..." are negated by the caller. */
    private boolean compare(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return v != null && like(v.toString(), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b)) || b == null && "".equals(a);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
