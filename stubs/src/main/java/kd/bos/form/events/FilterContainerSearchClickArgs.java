// Stand-in for the platform: the search of a list's filter container was clicked.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {

    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
