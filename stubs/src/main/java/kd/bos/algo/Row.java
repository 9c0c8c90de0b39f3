// Stand-in for the platform: one row of a data set, read by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final RowMeta meta;

    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in data set");
        }
        return values[i];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString()).longValue();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString()).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return DynamicObject.toDate(get(name));
    }
}
