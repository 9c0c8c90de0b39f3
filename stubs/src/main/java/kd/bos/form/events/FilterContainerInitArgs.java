// Stand-in for the platform: a list's filter container is being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
