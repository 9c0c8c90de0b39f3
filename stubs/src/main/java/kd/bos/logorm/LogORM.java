// Stand-in for the platform: queries of the log store, here over the stand-in entity store.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** The selected fields of the entity's records passing the filters, at most top rows from start. */
    public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, int top, int start) {
        String[] names = selectFields.split(",");
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i].trim());
        }
        List<Object[]> rows = new ArrayList<>();
        List<DynamicObject> found = Store.find(entity, filters);
        for (DynamicObject o : found.subList(Math.min(start, found.size()), Math.min(start + top, found.size()))) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = o.get(fields[i].getName());
            }
            rows.add(row);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }
}
