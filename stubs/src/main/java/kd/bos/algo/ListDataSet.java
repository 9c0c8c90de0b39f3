// Stand-in for the platform: the data set the stand-in engine builds, its rows held in a list; a derived set reads its source when it is first read.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Expr;

public class ListDataSet implements DataSet {

    private final RowMeta meta;

    private List<Object[]> rows;

    /** A derived set's rows, read from its source when this set is first read (a lazy engine's plan). */
    private Supplier<List<Object[]>> plan;

    private int cursor;

    /** An error of the operation that made this data set; like the engine's plan, it shows when the rows are read. */
    private RuntimeException failure;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public ListDataSet(RowMeta meta, Supplier<List<Object[]>> plan) {
        this(meta, (List<Object[]>) null);
        this.plan = plan;
    }

    private static ListDataSet failed(RowMeta meta, RuntimeException failure) {
        ListDataSet ds = new ListDataSet(meta, new ArrayList<>());
        ds.failure = failure;
        return ds;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet. */
    private List<Object[]> rest() {
        if (failure != null) {
            throw failure;
        }
        if (plan != null) {
            rows = plan.get();
            plan = null;
        }
        return rows.subList(cursor, rows.size());
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(new ListDataSet(meta, () -> new ArrayList<>(rest())), fields);
    }

    @Override
    public DataSet select(String[] fields) {
        Field[] out = new Field[fields.length];
        String[] exprs = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("(?i)\\s+as\\s+");
            exprs[i] = parts[0].trim();
            out[i] = new Field(parts.length > 1 ? parts[1].trim() : exprs[i]);
        }
        return new ListDataSet(new RowMeta(out), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rest()) {
                Row row = new Row(meta, values);
                Object[] o = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    o[i] = Expr.eval(exprs[i], row::get);
                }
                result.add(o);
            }
            return result;
        });
    }

    /** One comparison of a filter: "left op right". */
    private static final Pattern CONDITION = Pattern.compile("^(.*?)\\s*(>=|<=|<>|!=|=|>|<)\\s*(.*)$");

    /**
     * This stub reads only comparisons joined by "and" and throws on anything else, such as "or";
     * the platform's filter takes fuller expressions.
     */
    @Override
    public DataSet filter(String expr) {
        List<Matcher> conditions = new ArrayList<>();
        for (String part : expr.split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot read condition: " + part);
            }
            conditions.add(m);
        }
        return new ListDataSet(meta, () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] values : rest()) {
                if (passes(conditions, new Row(meta, values))) {
                    result.add(values);
                }
            }
            return result;
        });
    }

    private static boolean passes(List<Matcher> conditions, Row row) {
        for (Matcher m : conditions) {
            Object a = Expr.eval(m.group(1), row::get);
            Object b = Expr.eval(m.group(3), row::get);
            int c = a == null || b == null ? 0 : compare(a, b);
            boolean hit;
            switch (m.group(2)) {
                case ">=": hit = c >= 0; break;
                case "<=": hit = c <= 0; break;
                case ">": hit = c > 0; break;
                case "<": hit = c < 0; break;
                case "=": hit = c == 0; break;
                default: hit = c != 0;
            }
            if (a == null || b == null || !hit) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> all = null;
        for (String field : fields) {
            for (String item : field.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                int at = meta.getFieldIndex(parts[0]);
                if (at < 0) {
                    return failed(meta, new IllegalArgumentException("no field " + parts[0] + " to order by"));
                }
                Comparator<Object[]> one = (a, b) -> compare(a[at], b[at]);
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    one = one.reversed();
                }
                all = all == null ? one : all.thenComparing(one);
            }
        }
        Comparator<Object[]> order = all;
        return new ListDataSet(meta, () -> {
            List<Object[]> sorted = new ArrayList<>(rest());
            if (order != null) {
                sorted.sort(order);
            }
            return sorted;
        });
    }

    /** Nulls first; numbers by value; others by their text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date) {
            a = ((Date) a).getTime();
        }
        if (b instanceof Date) {
            b = ((Date) b).getTime();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    /** A sum that skips nulls; whole numbers stay whole. */
    static Object add(Object sum, Object v) {
        if (v == null) {
            return sum;
        }
        if (sum == null) {
            return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
        }
        if ((sum instanceof Long || sum instanceof Integer) && (v instanceof Long || v instanceof Integer)) {
            return ((Number) sum).longValue() + ((Number) v).longValue();
        }
        return new BigDecimal(sum.toString()).add(new BigDecimal(v.toString()));
    }

    @Override
    public boolean hasNext() {
        return !rest().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        plan = null;
        rows = rows == null ? new ArrayList<>() : rows;
        cursor = rows.size();
    }
}
