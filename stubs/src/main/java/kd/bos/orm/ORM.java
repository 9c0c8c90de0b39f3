// Stand-in for the platform: the ORM entry; turns a data set into plain dynamic objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per row, a property per column; the data set is read to its end. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("plain", null), null);
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            DynamicObject o = rows.addNew();
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i].getName(), row.get(i));
            }
        }
        return rows;
    }
}
