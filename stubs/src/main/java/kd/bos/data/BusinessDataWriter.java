// Stand-in for the platform: writes data entities of a type to the stand-in store.
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static void save(DynamicObjectType type, Object[] objects) {
        for (Object o : objects) {
            Store.save((DynamicObject) o);
        }
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), new QFilter("id", "in", pks));
    }
}
