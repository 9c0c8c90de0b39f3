// Stand-in for the platform: gives a list its rows: the stored records of its entity that pass the filters.
package kd.bos.mvc.list;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    public List<DynamicObject> getData(String entity, List<QFilter> filters) {
        return Store.find(entity, filters.toArray(new QFilter[0]));
    }
}
