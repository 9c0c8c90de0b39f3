// Stand-in for the platform: a report's filter container is being set up.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> columns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
