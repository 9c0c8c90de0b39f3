// Stand-in for the platform: saves records to the stand-in store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.save(objects[i]).getPkValue();
        }
        return ids;
    }

    /** Writes back records that are already stored. */
    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
